package com.bea.compiler;

/**
 * A language that parses a region of text into a tree.
 */
public interface ILanguage
{
    /**
     * Parses the region text. Tokens go to the stream with file offsets (text.getFileOffset), and
     * errors to the stream's diagnostic list. Returns the root of the tree, or null.
     */
    public Object parse(TextBuffer text, TokenStream tokens, Object context);
}
