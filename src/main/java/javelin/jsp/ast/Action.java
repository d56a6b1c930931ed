package javelin.jsp.ast;

import com.bea.compiler.ITokenStream;
import com.bea.languages.IIncludeInfo;

/**
 * An action: a custom, standard or (in a JSP document) plain element.
 */
public class Action extends TagElement
{
    public boolean empty;

    /**
     * 0 custom or unknown, 1 jsp:text, 2 plain XML element, 3 jsp:declaration, 4 jsp:scriptlet,
     * 5 jsp:expression, 6 jsp:directive.*, 7 jsp:root, 8 jsp:attribute, 9 jsp:body,
     * 10 jsp:output, 11 jsp:element, 12 jsp:invoke.
     */
    public int actionType;

    private IIncludeInfo _endIncludeInfo;

    public Action(ITokenStream tokenStream, IIncludeInfo includeInfo, IIncludeInfo endIncludeInfo)
    {
        super(tokenStream, includeInfo);
        _endIncludeInfo = endIncludeInfo;
    }

    public int getNodeType()
    {
        return 2;
    }

    public int getActionType()
    {
        return actionType;
    }

    public JspNode getParentNode()
    {
        return (JspNode) getParent();
    }

    /**
     * The included file of the end tag, or null for the page's own file.
     */
    public void setEndIncludeInfo(IIncludeInfo endIncludeInfo)
    {
        _endIncludeInfo = endIncludeInfo;
    }
}
