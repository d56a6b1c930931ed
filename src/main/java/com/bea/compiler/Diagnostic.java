/*
 * Record created by DiagnosticList.add. The offsets are stored as given, without checking their
 * order, and the args array is kept by reference, so later changes the caller makes to it show
 * through getArgs.
 */
package com.bea.compiler;

/**
 * One message on a token stream: its id, arguments, severity and the offsets it covers.
 */
public class Diagnostic
{
    /**
     * Only two levels; JspAnalyzer forwards an included file's ERROR to the page but not a
     * WARNING.
     */
    public enum Severity { ERROR, WARNING }

    private final int _start;
    private final int _end;
    private final String _messageId;
    private final Object[] _args;
    private final Severity _severity;

    public Diagnostic(int start, int end, String messageId, Object[] args, Severity severity)
    {
        _start = start;
        _end = end;
        _messageId = messageId;
        _args = args;
        _severity = severity;
    }

    public int getStartingOffset()
    {
        return _start;
    }

    public int getEndingOffset()
    {
        return _end;
    }

    public String getMessageId()
    {
        return _messageId;
    }

    public Object[] getArgs()
    {
        return _args;
    }

    public Severity getSeverity()
    {
        return _severity;
    }
}
