/*
 * Scans a text buffer from a starting offset for the next escape sequence and returns it as an
 * Entity giving its offset, its length in source characters and its replacement text, or null when
 * none remains. A backslash before a backslash, double quote or single quote yields that character
 * alone, and "%\>" and "<\%" yield "%>" and "<%". A backslash before '$' keeps both characters,
 * backslash and dollar, unless EL is ignored, in which case it is not an entity at all.
 */
package javelin.jsp.script;

import com.bea.compiler.ITextBuffer;
import com.bea.languages.ITransducer;

public class QuotingEscapeTransducer implements ITransducer
{
    boolean _isELIgnored;

    public QuotingEscapeTransducer (boolean isELIgnored)
    {
        _isELIgnored = isELIgnored;
    }

    public ITransducer.Entity findNextEntity(ITextBuffer buffer, int startingOffset)
    {
        // The bound leaves room for the character after the current one, so a backslash in the
        // final position is never examined.
        for (int offset = startingOffset; offset < buffer.getSize() - 1; ++offset)
        {
            char ch = buffer.getChar(offset);
            if (ch == '\\')
            {
                char chNext = buffer.getChar(offset + 1);

                //
                // found '\\x' -- return escaped version
                //
                int size;
                String strValue;
                switch (chNext)
                {
                    case '\\':
                        strValue = "\\";
                        size = 2;
                        break;
                    case '"':
                        strValue = "\"";
                        size = 2;
                        break;
                    case '\'':
                        strValue = "'";
                        size = 2;
                        break;
                    case '$':
                        // This continue, like the one in the default case, resumes the outer for
                        // loop at the next offset, so the pair is left as plain text.
                        if (_isELIgnored)
                            continue;
                        strValue = "\\$";
                        size = 2;
                        break;
                    default:
                        continue;
                }

                Entity ret = new Entity();
                ret.startingOffset = offset;
                ret.size = size;
                ret.value = strValue;
                return ret;
            }
            else if (ch == '%' && offset < buffer.getSize() - 2)
            {
                // The offset bound on the branch above requires two characters after '%', so "%\"
                // at the very end of the buffer is not matched.
                if (buffer.getChar(offset + 1) != '\\')
                    continue;

                if (buffer.getChar(offset + 2) != '>')
                    continue;

                Entity ret = new Entity();
                ret.startingOffset = offset;
                ret.value = "%>";
                ret.size = 3;
                return ret;
            }
            else if (ch == '<' && offset < buffer.getSize() - 2)
            {
                if (buffer.getChar(offset + 1) != '\\')
                    continue;

                if (buffer.getChar(offset + 2) != '%')
                    continue;

                Entity ret = new Entity();
                ret.startingOffset = offset;
                ret.value = "<%";
                ret.size = 3;
                return ret;
            }
        }

        return null;
    }
}
