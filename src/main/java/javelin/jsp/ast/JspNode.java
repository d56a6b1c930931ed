package javelin.jsp.ast;

import com.bea.compiler.AstNode;
import com.bea.compiler.IToken;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.jsp.IStructureAstNode;

import java.util.Collections;
import java.util.List;

/**
 * A node of the JSP parse tree. Node types: Page 1, Action 2, Directive 3, Declaration 4,
 * Expression 5, Scriptlet 6, Template 7, Comment 8, CDATA 9, ELExpression 10, IncludedFile 11.
 */
public abstract class JspNode extends AstNode
{
    JspParentNode _parent;
    IStructureAstNode _structureParent;
    private final IIncludeInfo _includeInfo;

    protected JspNode(IIncludeInfo includeInfo)
    {
        _includeInfo = includeInfo;
    }

    /**
     * The included file the node was read from, or null for the page's own file.
     */
    public IIncludeInfo getIncludeInfo()
    {
        return _includeInfo;
    }

    public void setToken(IToken token)
    {
        _first = token;
        _last = token;
    }

    /**
     * The parent node; null for the page.
     */
    public Object getParent()
    {
        return _parent;
    }

    public JspNode getNextSibling()
    {
        if (_parent == null)
            return null;
        List children = _parent.getChildren();
        int i = children.indexOf(this);
        return i + 1 < children.size() ? (JspNode) children.get(i + 1) : null;
    }

    public List getChildren()
    {
        return Collections.EMPTY_LIST;
    }

    public void setStructureParent(IStructureAstNode parent)
    {
        _structureParent = parent;
    }
}
