package javelin.jsp;

import com.bea.languages.ITransducer;

/**
 * What the scanner and the tag language ask of the page being parsed.
 */
public interface IJspActionContext
{
    /**
     * Whether a prefix names a tag library of the page, so that its tags are actions.
     */
    public boolean isActionPrefix(String prefix);

    /**
     * The transducers that unescape attribute values.
     */
    public ITransducer[] getAttributeTransducer();
}
