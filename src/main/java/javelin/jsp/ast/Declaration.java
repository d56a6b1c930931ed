package javelin.jsp.ast;

import com.bea.languages.IIncludeInfo;

import javelin.jsp.JspLangNode;

/**
 * A node for a declaration.
 */
public class Declaration extends JspNode
{
    /**
     * The nested language's tree, or null.
     */
    public JspLangNode node;

    public Declaration(IIncludeInfo includeInfo)
    {
        super(includeInfo);
    }

    public int getNodeType()
    {
        return 4;
    }
}
