/*
 * Finds the next XML character reference in a text buffer and returns it as an Entity holding its
 * offset, its length and the character it stands for. Only the named references &apos;, &amp;,
 * &quot;, &gt; and &lt; are known, plus decimal and hex numeric references for codes 1 to 255.
 * Scanning moves one character at a time, so an unknown or malformed reference is left as plain
 * text and the search goes on just after its '&'. Returns null when no reference is found.
 */
package javelin.jsp.script;

import com.bea.compiler.ITextBuffer;
import com.bea.languages.ITransducer;

public class XMLSimpleTransducer implements ITransducer
{
    /**
     * Compares value with the buffer from offset, returning false instead of reading past the end
     * when the buffer is too short; "&amp" at the very end of the buffer does not match "&amp;".
     */
    private boolean matches (ITextBuffer buffer, int offset, String value)
    {
        if (offset + value.length() > buffer.getSize())
            return false;

        for (int ich = 0; ich < value.length(); ++ich)
        {
            if (buffer.getChar(offset + ich) != value.charAt(ich))
                return false;
        }

        return true;
    }

    public ITransducer.Entity findNextEntity(ITextBuffer buffer, int startingOffset)
    {
        // An '&' in the last position is never examined, since every reference needs at least one
        // more character.
        for (int offset = startingOffset; offset < buffer.getSize() - 1; ++offset)
        {
            char ch = buffer.getChar(offset);
            if (ch != '&')
                continue;

            char chNext = buffer.getChar(offset + 1);
            String strValue = null;
            int cchEntity = 0;
            // The character after '&' selects which names to try; each do-while(false) block lets
            // a break leave it once a name matches, and strValue stays null when none does.
            switch (chNext)
            {
                case 'a':
                    do
                    {
                        if (matches(buffer, offset, "&apos;"))
                        {
                            strValue = "'";
                            cchEntity = 6;
                            break;
                        }

                        if (matches(buffer, offset, "&amp;"))
                        {
                            strValue = "&";
                            cchEntity = 5;
                            break;
                        }
                    }
                    while (false);
                    break;

                case 'q':
                {
                    do
                    {
                        if (matches(buffer, offset, "&quot;"))
                        {
                            strValue = "\"";
                            cchEntity = 6;
                            break;
                        }
                    }
                    while (false);
                }
                break;

                case 'g':
                    do
                    {
                        if (matches(buffer, offset, "&gt;"))
                        {
                            strValue = ">";
                            cchEntity = 4;
                            break;
                        }
                    }
                    while (false);
                    break;

                case 'l':
                {
                    do
                    {
                        if (matches(buffer, offset, "&lt;"))
                        {
                            strValue = "<";
                            cchEntity = 4;
                            break;
                        }
                    }
                    while (false);
                }
                break;

                // Numeric character reference, "&#65;" in decimal or "&#x41;" in hex. Only a
                // lowercase 'x' selects hex. In "&#X41;" the 'X' is not a digit, so no entity is
                // found.
                case '#':
                {
                    do
                    {
                        boolean fFoundSemi = false;
                        // The bounds check keeps a buffer ending in "&#" from being read past its
                        // end.
                        boolean isHex = offset + 2 < buffer.getSize() && buffer.getChar(offset + 2) == 'x';

                        // ichSemi starts at the first digit, after "&#" or "&#x", and is left at
                        // the semicolon when one is found.
                        int ichSemi = offset + (isHex ? 3 : 2);
                        for ( ; ichSemi < buffer.getSize(); ++ichSemi)
                        {
                            char chCheck = buffer.getChar(ichSemi);
                            if (chCheck == ';')
                            {
                                fFoundSemi = true;
                                break;
                            }

                            // Any character that is not a digit of the chosen base ends the search
                            // with no semicolon, so "&#6a;" is rejected.
                            if (
                                (!isHex && (chCheck < '0' || chCheck > '9')) ||
                                ( isHex && ((chCheck < '0' || chCheck > '9') &&
                                              (chCheck < 'a' || chCheck > 'f') &&
                                              (chCheck < 'A' || chCheck > 'F'))))
                            {
                                break;
                            }
                        }

                        // Also reached when the digits run to the end of the buffer.
                        if (!fFoundSemi)
                            break;

                        String strNum = buffer.getText(offset + (isHex ? 3 : 2), ichSemi - offset - (isHex ? 3 : 2));
                        try
                        {
                            // An empty digit run, as in "&#;" or "&#x;", or one too large for an
                            // int makes valueOf throw NumberFormatException, which the catch below
                            // turns into no entity.
                            int i = Integer.valueOf(strNum, isHex ? 16 : 10).intValue();
                            // Only codes 1 to 255 are accepted. "&#256;" and "&#0;" are not
                            // entities.
                            if (i > 0xff || i <= 0)
                                break;

                            char [] charValue = new char[1];
                            charValue[0] = (char)i;
                            strValue = new String(charValue);
                            // Spans from '&' through ';'. For "&#65;" the semicolon is at offset +
                            // 4, so the size is 5 and the value is "A".
                            cchEntity = ichSemi - offset + 1;
                        }
                        catch (Exception ex)
                        {
                            break;
                        }
                    }
                    while (false);
                }
                break;

                default:
                    break;
            }

            // A null value means the '&' at this offset started no known reference, and the loop
            // moves on to the next character.
            if (strValue != null)
            {
                Entity ret = new Entity();
                ret.startingOffset = offset;
                ret.value = strValue;
                ret.size = cchEntity;
                return ret;
            }
        }

        return null;
    }
}
