/*
 * Tokens over a text buffer, with their diagnostic list and line table.
 */
package com.bea.compiler;

public interface ITokenStream
{
    public ITextBuffer getTextBuffer();

    public void setReadOnly();

    public DiagnosticList getDiagnosticList();

    public ILineInfo getAbsoluteLineInfo();
}
