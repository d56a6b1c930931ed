package com.bea.compiler;

/**
 * A token of a kind over a range of its file's text buffer.
 */
public class Token implements IToken
{
    private final int _type;
    private final int _start;
    private final int _end;

    public Token(int type, int start, int end)
    {
        _type = type;
        _start = start;
        _end = end;
    }

    public int getType()
    {
        return _type;
    }

    public int getStartingOffset()
    {
        return _start;
    }

    public int getEndingOffset()
    {
        return _end;
    }

    public int getSize()
    {
        return _end - _start;
    }
}
