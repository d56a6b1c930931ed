/*
 * Pairs a token stream with the root object a language built over it; the root may be null, as
 * JspAnalyzer passes before parsing.
 */
package com.bea.compiler;

public class Ast implements IAst
{
    private final ITokenStream _tokenStream;
    private final Object _root;

    public Ast(ITokenStream tokenStream, Object root)
    {
        _tokenStream = tokenStream;
        _root = root;
    }

    public ITokenStream getTokenStream()
    {
        return _tokenStream;
    }

    public Object getRoot()
    {
        return _root;
    }
}
