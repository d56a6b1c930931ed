package javelin.jsp;

import com.bea.compiler.IJavelin;
import com.bea.compiler.TextBuffer;
import com.bea.compiler.TokenStream;
import com.bea.languages.Language;
import com.bea.languages.jsp.IJspScriptLanguage;

/**
 * Scans script regions into Java tokens (SKELETON).
 */
public class ScriptScanLanguageX extends Language
{
    public ScriptScanLanguageX(IJavelin javelin, IJspScriptLanguage scriptLang)
    {
    }

    public Object parse(TextBuffer text, TokenStream tokens, Object context)
    {
        return null;
    }
}
