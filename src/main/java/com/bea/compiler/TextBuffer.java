package com.bea.compiler;

/**
 * Text held in a string. The buffer of a nested region also maps each of its characters back to
 * the offset in the file that the character came from.
 */
public class TextBuffer implements ITextBuffer
{
    private final String _text;
    private final int[] _fileOffsets;
    private final int _fileEnd;

    public TextBuffer(String text)
    {
        this(text, null, text.length());
    }

    /**
     * @param fileOffsets the file offset of each character, or null when the offsets are the file's
     * @param fileEnd the file offset that stands for the end of this text
     */
    public TextBuffer(String text, int[] fileOffsets, int fileEnd)
    {
        _text = text;
        _fileOffsets = fileOffsets;
        _fileEnd = fileEnd;
    }

    public int getSize()
    {
        return _text.length();
    }

    public char getChar(int offset)
    {
        return _text.charAt(offset);
    }

    public String getText(int offset, int length)
    {
        return _text.substring(offset, offset + length);
    }

    public String getText()
    {
        return _text;
    }

    /**
     * The file offset of a character of this text; the end of the text maps to the region's end.
     */
    public int getFileOffset(int offset)
    {
        if (_fileOffsets == null)
            return offset;
        if (offset >= _text.length())
            return _fileEnd;
        return _fileOffsets[offset];
    }
}
