/*
 * Collects diagnostics in the order they are added. Once setReadOnly has run every add throws
 * IllegalStateException; setReadOnly is package-private and is called by TokenStream.setReadOnly.
 */
package com.bea.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The diagnostics of one file. Its token stream makes it read-only once parsing is done.
 */
public class DiagnosticList
{
    private final List<Diagnostic> _diagnostics = new ArrayList<Diagnostic>();
    private boolean _readOnly;

    public void add(int startOffset, int endOffset, String messageId, Object[] args, Diagnostic.Severity severity)
    {
        // Checked before the Diagnostic is built, so a rejected add leaves the list unchanged.
        if (_readOnly)
            throw new IllegalStateException("diagnostic list is read-only");
        _diagnostics.add(new Diagnostic(startOffset, endOffset, messageId, args, severity));
    }

    public boolean isReadOnly()
    {
        return _readOnly;
    }

    void setReadOnly()
    {
        _readOnly = true;
    }

    public List<Diagnostic> getDiagnostics()
    {
        // Callers get a read-only view, so additions must go through add and its check; the view
        // reflects later adds.
        return Collections.unmodifiableList(_diagnostics);
    }
}
