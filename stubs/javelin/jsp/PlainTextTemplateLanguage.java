// Stand-in for the template languages (HTML, XML) that the development environment registers by
// content type: it reads any template text as plain text, one node spanning the text.
package javelin.jsp;

import com.bea.compiler.TextBuffer;
import com.bea.compiler.TokenStream;
import com.bea.languages.Language;

import javelin.jsp.tag.StructureNode;

public class PlainTextTemplateLanguage extends Language
{
    public Object parse(TextBuffer text, TokenStream tokens, Object context)
    {
        if (text.getSize() == 0)
            return null;
        return new StructureNode(tokens.addToken(10, text.getFileOffset(0), text.getFileOffset(text.getSize())));
    }
}
