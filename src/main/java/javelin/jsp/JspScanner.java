package javelin.jsp;

import com.bea.languages.IAnalyzer.ITokenStreamBuilder;
import com.bea.languages.jsp.nestedlang.TextBufferReader;

import java.io.IOException;

import javelin.jsp.parserruntime.Symbol;

/**
 * Splits a JSP file into the tokens the parser reads (SKELETON).
 */
public class JspScanner
{
    public JspScanner(TextBufferReader reader, ITokenStreamBuilder builder)
    {
    }

    public Symbol next_token() throws IOException
    {
        return new Symbol(0, null);
    }

    public void setActionContext(IJspActionContext context)
    {
    }

    public void setELIgnored(boolean ignored)
    {
    }

    public boolean isXmlDoc()
    {
        return false;
    }

    public void setXmlDoc(boolean xmlDoc)
    {
    }

    public void setTagDependent(boolean on, String qualifiedName)
    {
    }

    public boolean isUnterminated()
    {
        return false;
    }
}
