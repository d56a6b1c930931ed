package com.bea.languages.jsp;

import com.bea.compiler.IToken;

import javelin.jsp.ast.JspNode;

/**
 * A node of the structure tree, the outline of actions and template structure of a page.
 */
public interface IStructureAstNode
{
    public void addStructureChild(JspNode child);

    public IStructureAstNode getStructureParent();

    public void setLastToken(IToken token);

    /**
     * An empty token at an offset, closing a node that has no end token of its own.
     */
    public class FakeToken implements IToken
    {
        private final int _offset;

        public FakeToken(int offset)
        {
            _offset = offset;
        }

        public int getType()
        {
            return 0;
        }

        public int getStartingOffset()
        {
            return _offset;
        }

        public int getEndingOffset()
        {
            return _offset;
        }

        public int getSize()
        {
            return 0;
        }
    }
}
