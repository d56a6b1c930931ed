package javelin.jsp.ast;

import com.bea.compiler.ILanguage;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.languages.jsp.IJspDirectives;
import com.bea.languages.jsp.IJspScriptLanguage;

import java.util.Map;

/**
 * The root of a page's tree.
 */
public class Page extends JspParentNode
{
    public IJspScriptLanguage scriptLang;
    public IJspDirectives directives;
    public ILanguage templateLang;

    /**
     * The tag libraries of the page by prefix.
     */
    public Map taglibs;
    public ITagLibraryFeature _taglibFeature;

    public Page()
    {
        super(null);
    }

    public int getNodeType()
    {
        return 1;
    }
}
