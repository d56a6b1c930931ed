/*
 * Finds the first "%\>" at or after the start offset and reports it as a three-character entity to
 * replace with "%>".
 */
package javelin.jsp.script;

import com.bea.compiler.ITextBuffer;
import com.bea.languages.ITransducer;

/**
 * Inside a scripting element "%\>" stands for "%>", which would otherwise end the element.
 */
public class ScriptletEscapeTransducer implements ITransducer
{
    public ITransducer.Entity findNextEntity(ITextBuffer buffer, int startingOffset)
    {
        // The bound size - 2 keeps offset + 2 inside the buffer; for a buffer of exactly "%\>"
        // (size 3) offset 0 is still checked, since 0 < 1.
        for (int offset = startingOffset; offset < buffer.getSize() - 2; ++offset)
        {
            if (buffer.getChar(offset) == '%' && buffer.getChar(offset + 1) == '\\' && buffer.getChar(offset + 2) == '>')
            {
                Entity ret = new Entity();
                ret.startingOffset = offset;
                ret.size = 3;
                ret.value = "%>";
                return ret;
            }
        }
        return null;
    }
}
