package com.bea.compiler;

import com.bea.languages.ITransducer;
import com.bea.languages.ITransducer.Entity;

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

    /**
     * The text of a region that starts at a file offset, with each entity that the transducers
     * find replaced by its value; each character keeps the file offset it came from.
     */
    public static TextBuffer transform(String raw, int start, ITransducer[] transducers)
    {
        TextBuffer rawBuffer = new TextBuffer(raw);
        StringBuilder text = new StringBuilder(raw.length());
        int[] offsets = new int[raw.length() + 1];
        for (int pos = 0; ; ) {
            Entity next = null;
            if (transducers != null)
                for (ITransducer t : transducers) {
                    Entity e = t.findNextEntity(rawBuffer, pos);
                    if (e != null && (next == null || e.startingOffset < next.startingOffset))
                        next = e;
                }
            int end = next == null ? raw.length() : next.startingOffset;
            for (int i = pos; i < end; i++)
                offsets = append(text, offsets, raw.charAt(i), start + i);
            if (next == null)
                break;
            // Each character of the value stands at the entity's offset.
            for (int i = 0; i < next.value.length(); i++)
                offsets = append(text, offsets, next.value.charAt(i), start + next.startingOffset);
            pos = next.startingOffset + next.size;
        }
        return new TextBuffer(text.toString(), offsets, start + raw.length());
    }

    private static int[] append(StringBuilder text, int[] offsets, char ch, int offset)
    {
        if (text.length() == offsets.length)
            offsets = java.util.Arrays.copyOf(offsets, offsets.length * 2);
        offsets[text.length()] = offset;
        text.append(ch);
        return offsets;
    }
}
