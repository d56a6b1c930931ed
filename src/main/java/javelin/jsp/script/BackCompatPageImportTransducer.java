/*
 * Turns each ';' of an import list into ',', while still undoing the quoting escapes that the
 * parent transducer finds.
 */
package javelin.jsp.script;

import com.bea.compiler.ITextBuffer;

/**
 * As PageImportTransducer, and older pages may also separate imports with ';', which stands
 * for ','.
 */
public class BackCompatPageImportTransducer extends PageImportTransducer
{
    public Entity findNextEntity(ITextBuffer buffer, int startingOffset)
    {
        Entity escape = super.findNextEntity(buffer, startingOffset);
        // Searches only up to the parent's escape, so whichever entity starts first is returned;
        // with no escape the search runs to the buffer's end.
        int end = escape == null ? buffer.getSize() : escape.startingOffset;
        for (int offset = startingOffset; offset < end; ++offset)
        {
            if (buffer.getChar(offset) == ';')
            {
                Entity ret = new Entity();
                ret.startingOffset = offset;
                ret.size = 1;
                ret.value = ",";
                return ret;
            }
        }
        return escape;
    }
}
