package com.bea.compiler;

public interface IAst
{
    public ITokenStream getTokenStream();

    /**
     * The tree's root node, or null when the language built none.
     */
    public Object getRoot();
}
