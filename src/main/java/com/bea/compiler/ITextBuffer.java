/*
 * Character-offset access to a text; getText takes a start and a length, not an end.
 */
package com.bea.compiler;

public interface ITextBuffer
{
    public int getSize();

    public char getChar(int offset);

    public String getText(int offset, int length);

    public String getText();
}
