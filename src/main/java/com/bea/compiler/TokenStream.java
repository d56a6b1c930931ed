package com.bea.compiler;

import com.bea.languages.IAnalyzer.ITokenStreamBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tokens of a file or of a nested region, over the file's text buffer. Nested streams share
 * their file's buffer and diagnostic list.
 */
public class TokenStream implements ITokenStream, ITokenStreamBuilder
{
    private final ITextBuffer _buffer;
    private final DiagnosticList _diagnostics;
    private final List<IToken> _tokens = new ArrayList<IToken>();
    private boolean _readOnly;
    private LineInfo _lineInfo;

    public TokenStream(ITextBuffer buffer, DiagnosticList diagnostics)
    {
        _buffer = buffer;
        _diagnostics = diagnostics;
    }

    public IToken addToken(int type, int start, int end)
    {
        if (_readOnly)
            throw new IllegalStateException("token stream is read-only");
        IToken token = new Token(type, start, end);
        _tokens.add(token);
        return token;
    }

    public List<IToken> getTokens()
    {
        return Collections.unmodifiableList(_tokens);
    }

    public ITextBuffer getTextBuffer()
    {
        return _buffer;
    }

    public void setReadOnly()
    {
        _readOnly = true;
        _diagnostics.setReadOnly();
    }

    public DiagnosticList getDiagnosticList()
    {
        return _diagnostics;
    }

    public ILineInfo getAbsoluteLineInfo()
    {
        if (_lineInfo == null)
            _lineInfo = new LineInfo(_buffer);
        return _lineInfo;
    }

    /**
     * Lines of the buffer; an empty buffer has none. A line ends before its "\n" or "\r\n".
     */
    private static class LineInfo implements ILineInfo
    {
        private final List<int[]> _lines = new ArrayList<int[]>();

        LineInfo(ITextBuffer buffer)
        {
            int size = buffer.getSize();
            int start = 0;
            for (int i = 0; i < size; i++) {
                if (buffer.getChar(i) == '\n') {
                    int end = (i > start && buffer.getChar(i - 1) == '\r') ? i - 1 : i;
                    _lines.add(new int[] {start, end});
                    start = i + 1;
                }
            }
            if (start < size)
                _lines.add(new int[] {start, size});
        }

        public int getStartingOffset(int line)
        {
            return _lines.get(line)[0];
        }

        public int getEndingOffset(int line)
        {
            return _lines.get(line)[1];
        }

        public int getNumLines()
        {
            return _lines.size();
        }

        /**
         * The 0-based line of an offset.
         */
        int getLine(int offset)
        {
            for (int i = _lines.size() - 1; i > 0; i--)
                if (_lines.get(i)[0] <= offset)
                    return i;
            return 0;
        }
    }

    /**
     * The 1-based line number of a file offset, for reports.
     */
    public int getLineNumber(int offset)
    {
        getAbsoluteLineInfo();
        return _lineInfo.getLine(offset) + 1;
    }
}
