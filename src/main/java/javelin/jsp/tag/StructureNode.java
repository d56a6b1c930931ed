/*
 * Represents a single token as an AST node: the token is both its first and its last, it has no
 * children, and its node type is always -1.
 */
package javelin.jsp.tag;

import com.bea.compiler.AstNode;
import com.bea.compiler.IToken;

import java.util.Collections;
import java.util.List;

/**
 * Node spanning a single token, without children.
 */
public class StructureNode extends AstNode
{
    public StructureNode (IToken token)
    {
        _last = token;
        _first = token;
    }

    public List getChildren ()
    {
        return Collections.EMPTY_LIST;
    }

    public int getNodeType()
    {
        return -1;
    }
}
