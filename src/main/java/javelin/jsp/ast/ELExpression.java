package javelin.jsp.ast;

import com.bea.languages.IIncludeInfo;
import com.bea.languages.jsptransition.ILangNode;

/**
 * A node for an EL expression in template text.
 */
public class ELExpression extends JspNode
{
    /**
     * The nested language's tree, or null.
     */
    public ILangNode node;

    public ELExpression(IIncludeInfo includeInfo)
    {
        super(includeInfo);
    }

    public int getNodeType()
    {
        return 10;
    }
}
