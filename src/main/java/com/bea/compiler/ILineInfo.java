package com.bea.compiler;

public interface ILineInfo
{
    public int getStartingOffset(int line);

    /**
     * The offset just past the line's last character, before its line break.
     */
    public int getEndingOffset(int line);

    public int getNumLines();
}
