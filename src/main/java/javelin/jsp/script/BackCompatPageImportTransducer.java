package javelin.jsp.script;

import com.bea.compiler.ITextBuffer;
import com.bea.languages.ITransducer;

/**
 * SKELETON.
 */
public class BackCompatPageImportTransducer implements ITransducer
{
    public ITransducer.Entity findNextEntity(ITextBuffer buffer, int startingOffset)
    {
        return null;
    }
}
