package javelin.jsp.el;

import com.bea.compiler.TextBuffer;
import com.bea.compiler.TokenStream;
import com.bea.languages.Language;

/**
 * The expression language (SKELETON).
 */
public class ELLanguage extends Language
{
    public ELLanguage(boolean attribute)
    {
    }

    public Object parse(TextBuffer text, TokenStream tokens, Object context)
    {
        return null;
    }
}
