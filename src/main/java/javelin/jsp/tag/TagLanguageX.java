package javelin.jsp.tag;

import com.bea.compiler.TextBuffer;
import com.bea.compiler.TokenStream;
import com.bea.languages.Language;

/**
 * Parses the text of a tag into a TagNode.Tag (SKELETON).
 */
public class TagLanguageX extends Language
{
    public Object parse(TextBuffer text, TokenStream tokens, Object context)
    {
        return null;
    }
}
