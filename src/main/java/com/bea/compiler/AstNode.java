package com.bea.compiler;

import java.util.List;

/**
 * Base of every tree node: it spans the tokens from _first to _last.
 */
public abstract class AstNode
{
    protected IToken _first;
    protected IToken _last;

    public IToken getFirstToken()
    {
        return _first;
    }

    public IToken getLastToken()
    {
        return _last;
    }

    public abstract List getChildren();

    public abstract int getNodeType();
}
