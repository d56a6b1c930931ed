/*
 * Adapts an ITextBuffer to java.io.Reader by copying characters one at a time from the current
 * offset. close does nothing, and the reader cannot be rewound.
 */
package com.bea.languages.jsp.nestedlang;

import com.bea.compiler.ITextBuffer;

import java.io.Reader;

/**
 * Reads a text buffer from its start; the reader's position is the buffer offset.
 */
public class TextBufferReader extends Reader
{
    private final ITextBuffer _buffer;
    private int _offset;

    public TextBufferReader(ITextBuffer buffer)
    {
        _buffer = buffer;
    }

    public ITextBuffer getTextBuffer()
    {
        return _buffer;
    }

    public int read(char[] cbuf, int off, int len)
    {
        int size = _buffer.getSize();
        // Once the offset reaches the size, every call returns -1; for example, a 10-character
        // buffer read with len 8 gives 8, then 2, then -1.
        if (_offset >= size)
            return -1;
        int n = Math.min(len, size - _offset);
        for (int i = 0; i < n; i++)
            cbuf[off + i] = _buffer.getChar(_offset++);
        return n;
    }

    public void close()
    {
    }
}
