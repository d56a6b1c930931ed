package com.bea.languages;

import com.bea.compiler.ITextBuffer;

/**
 * Finds escaped or encoded pieces of a text that stand for other text.
 */
public interface ITransducer
{
    /**
     * The first entity at or after the offset, or null.
     */
    public Entity findNextEntity(ITextBuffer buffer, int startingOffset);

    public class Entity
    {
        public int startingOffset;
        public int size;
        public String value;
    }
}
