/*
 * A typed span of text; Token computes getSize as end minus start.
 */
package com.bea.compiler;

public interface IToken
{
    public int getType();

    public int getStartingOffset();

    /**
     * Exclusive end offset.
     */
    public int getEndingOffset();

    public int getSize();
}
