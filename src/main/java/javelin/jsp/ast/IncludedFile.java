package javelin.jsp.ast;

import com.bea.languages.IIncludeInfo;

/**
 * The content of a statically included file.
 */
public class IncludedFile extends JspParentNode
{
    public IIncludeInfo _includeInfo;

    public IncludedFile()
    {
        super(null);
    }

    public int getNodeType()
    {
        return 11;
    }
}
