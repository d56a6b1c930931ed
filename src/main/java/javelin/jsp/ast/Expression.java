package javelin.jsp.ast;

import com.bea.languages.IIncludeInfo;

import javelin.jsp.JspLangNode;

/**
 * A node for a scripting expression.
 */
public class Expression extends JspNode
{
    /**
     * The nested language's tree, or null.
     */
    public JspLangNode node;

    public Expression(IIncludeInfo includeInfo)
    {
        super(includeInfo);
    }

    public int getNodeType()
    {
        return 5;
    }
}
