/*
 * Keeps a node's children in two separate lists: parse-tree children added through appendChild,
 * which also links each child back to this parent, and structure children added through
 * addStructureChild, which sets no back link. Both lists are handed out as read-only views of the
 * live lists. The first and last tokens are set independently of the children, and the
 * unterminated flag is only stored here for callers to set and read.
 */
package javelin.jsp.ast;

import com.bea.compiler.IToken;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.jsp.IStructureAstNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node with children, which is also a node of the structure tree.
 */
public abstract class JspParentNode extends JspNode implements IStructureAstNode
{
    private final List _children = new ArrayList();
    private final List _structureChildren = new ArrayList();
    private boolean _unterminated;

    protected JspParentNode(IIncludeInfo includeInfo)
    {
        super(includeInfo);
    }

    public void appendChild(JspNode child)
    {
        // This back link is what JspNode.getParent and getNextSibling read; appending one node to
        // two parents leaves it linked only to the last.
        child._parent = this;
        _children.add(child);
    }

    public List getChildren()
    {
        // A read-only view, not a copy, so later appends show through it and appendChild stays the
        // only way to add.
        return Collections.unmodifiableList(_children);
    }

    public JspNode getFirstChild()
    {
        return _children.isEmpty() ? null : (JspNode) _children.get(0);
    }

    public JspNode getLastChild()
    {
        return _children.isEmpty() ? null : (JspNode) _children.get(_children.size() - 1);
    }

    public void setFirstToken(IToken token)
    {
        _first = token;
    }

    public void setLastToken(IToken token)
    {
        _last = token;
    }

    public void setUnterminated(boolean unterminated)
    {
        _unterminated = unterminated;
    }

    public boolean isUnterminated()
    {
        return _unterminated;
    }

    public void addStructureChild(JspNode child)
    {
        // Unlike appendChild, this sets neither the child's _parent nor its _structureParent.
        _structureChildren.add(child);
    }

    public List getStructureChildren()
    {
        return Collections.unmodifiableList(_structureChildren);
    }

    public IStructureAstNode getStructureParent()
    {
        // Comes from JspNode.setStructureParent; addStructureChild never sets it, so it stays null
        // until that is called.
        return _structureParent;
    }
}
