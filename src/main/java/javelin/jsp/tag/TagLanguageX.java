package javelin.jsp.tag;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IToken;
import com.bea.compiler.TextBuffer;
import com.bea.compiler.TokenStream;
import com.bea.languages.ITransducer;
import com.bea.languages.Language;

import javelin.jsp.JspParseContext;
import javelin.jsp.script.QuotingEscapeTransducer;
import javelin.jsp.script.XMLSimpleTransducer;

import javelin.jsp.tag.TagNode.Attribute;
import javelin.jsp.tag.TagNode.Tag;

/**
 * Parses the text of a tag without its delimiters, such as 'c:out value="x"', into a TagNode.Tag:
 * the tag name, then attributes written as name, name="value" or name='value'.
 */
public class TagLanguageX extends Language
{
    private static final int TAG_NAME = 1;
    private static final int ATTR_NAME = 2;
    private static final int ATTR_VALUE = 3;

    /**
     * Returns null when the text holds no tag name; the parser reports that itself.
     */
    public Object parse(TextBuffer text, TokenStream tokens, Object context)
    {
        // The page's attribute transducers say how values are escaped: backslashes in standard
        // syntax, entities in XML syntax. Without a page nothing is unescaped.
        ITransducer[] transducers = context instanceof JspParseContext
            ? ((JspParseContext) context).getParser().getAttributeTransducer() : null;
        boolean backslashes = false;
        boolean xml = false;
        for (int t = 0; transducers != null && t < transducers.length; t++) {
            backslashes |= transducers[t] instanceof QuotingEscapeTransducer;
            xml |= transducers[t] instanceof XMLSimpleTransducer;
        }

        int size = text.getSize();
        int i = skipSpace(text, 0);
        if (i == size)
            return null;
        int end = skipName(text, i);
        if (end == i) {
            malformed(text, tokens, i, size);
            return null;
        }
        Tag tag = new Tag(tokens.getTextBuffer());
        tag.name = addToken(text, tokens, TAG_NAME, i, end);
        tag.nameString = text.getText(i, end - i);

        for (i = skipSpace(text, end); i < size; i = skipSpace(text, i)) {
            char ch = text.getChar(i);
            int start = i;
            if (isNameChar(ch)) {
                i = skipName(text, i);
                Attribute attr = new Attribute();
                attr.name = addToken(text, tokens, ATTR_NAME, start, i);
                attr.nameString = text.getText(start, i - start);
                tag.append(attr);
                int eq = skipSpace(text, i);
                if (eq < size && text.getChar(eq) == '=')
                    i = parseValue(text, tokens, attr, eq, transducers, backslashes, xml);
            } else if (ch == '=' || ch == '"' || ch == '\'') {
                // A value without a name is skipped whole; a bare quote is read as if an '='
                // came before it.
                i = parseValue(text, tokens, null, ch == '=' ? i : i - 1, transducers, backslashes, xml);
                malformed(text, tokens, start, i);
            } else {
                while (i < size && !isNameChar(ch = text.getChar(i)) && !Character.isWhitespace(ch)
                       && ch != '=' && ch != '"' && ch != '\'')
                    i++;
                malformed(text, tokens, start, i);
            }
        }
        return tag;
    }

    /**
     * Parses the value after the '=' at eq into attr (when not null) and returns its end. A value
     * without quotes is reported and skipped up to the next whitespace.
     */
    private static int parseValue(TextBuffer text, TokenStream tokens, Attribute attr, int eq,
                                  ITransducer[] transducers, boolean backslashes, boolean xml)
    {
        int size = text.getSize();
        int i = skipSpace(text, eq + 1);
        char quote = i < size ? text.getChar(i) : 0;
        if (quote != '"' && quote != '\'') {
            while (i < size && !Character.isWhitespace(text.getChar(i)))
                i++;
            if (attr != null)
                malformed(text, tokens, eq, i);
            return i;
        }

        // A request-time value runs to its "%>" before its closing quote, as the scanner reads it.
        int j = i + 1;
        if (!xml && text.getText().startsWith("<%=", j)) {
            int percent = text.getText().indexOf("%>", j + 3);
            j = percent < 0 ? size : percent + 2;
        }
        int close = -1;
        for (; j < size && close < 0; j++) {
            if (text.getChar(j) == quote)
                close = j;
            else if (backslashes && text.getChar(j) == '\\')
                j++;
        }
        int end = close < 0 ? size : close + 1;
        if (attr == null)
            return end;

        attr.value = addToken(text, tokens, ATTR_VALUE, i, end);
        attr.isUnterminated = close < 0;
        if (close < 0)
            tokens.getDiagnosticList().add(text.getFileOffset(i), text.getFileOffset(end),
                                           "jsp.tag.attr.unterminated", null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
        String raw = text.getText(i + 1, (close < 0 ? size : close) - i - 1);
        attr.valueString = TextBuffer.transform(raw, 0, transducers).getText();
        attr.isExpr = (raw.startsWith("<%=") && raw.endsWith("%>"))
                   || (xml && raw.startsWith("%=") && raw.endsWith("%"));
        return end;
    }

    private static IToken addToken(TextBuffer text, TokenStream tokens, int type, int start, int end)
    {
        return tokens.addToken(type, text.getFileOffset(start), text.getFileOffset(end));
    }

    private static void malformed(TextBuffer text, TokenStream tokens, int start, int end)
    {
        tokens.getDiagnosticList().add(text.getFileOffset(start), text.getFileOffset(end),
                                       "jsp.tag.attr.malformed", null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
    }

    private static boolean isNameChar(char ch)
    {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.' || ch == ':';
    }

    private static int skipName(TextBuffer text, int i)
    {
        while (i < text.getSize() && isNameChar(text.getChar(i)))
            i++;
        return i;
    }

    private static int skipSpace(TextBuffer text, int i)
    {
        while (i < text.getSize() && Character.isWhitespace(text.getChar(i)))
            i++;
        return i;
    }
}
