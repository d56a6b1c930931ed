package javelin.jsp.ast;

import com.bea.languages.IIncludeInfo;

import javelin.jsp.JspLangNode;

/**
 * A node for a scriptlet.
 */
public class Scriptlet extends JspNode
{
    /**
     * The nested language's tree, or null.
     */
    public JspLangNode node;

    public Scriptlet(IIncludeInfo includeInfo)
    {
        super(includeInfo);
    }

    public int getNodeType()
    {
        return 6;
    }
}
