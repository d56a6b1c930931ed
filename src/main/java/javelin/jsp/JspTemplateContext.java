package javelin.jsp;

import com.bea.compiler.ILanguage;

/**
 * The context of the template text of a page, shared by all its template regions.
 */
public class JspTemplateContext extends JspParseContext
{
    private final ILanguage _language;

    public JspTemplateContext(JspParser parser, ILanguage language)
    {
        super(parser);
        _language = language;
    }
}
