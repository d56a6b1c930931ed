package javelin.jsp;

import com.bea.languages.IAnalyzer.ITokenStreamBuilder;
import com.bea.languages.jsp.nestedlang.TextBufferReader;

import java.io.IOException;

import javelin.jsp.parserruntime.Symbol;

/**
 * Splits a JSP file into the tokens the parser reads. The kinds are those of Symbol.sym. Each
 * token is scanned on demand, so a mode set by the parser between two tokens (XML syntax,
 * tag-dependent body, EL ignored) applies from the next token on.
 */
public class JspScanner
{
    private final String _text;
    private final int _length;
    private final ITokenStreamBuilder _builder;
    private IJspActionContext _context;
    private int _pos;
    private boolean _elIgnored;
    private boolean _xmlDoc;
    private boolean _inCData;
    // The qualified name whose end tag ends a tag-dependent body, or null.
    private String _tagDependent;
    // The open jsp:scriptlet, jsp:expression or jsp:declaration: its body is Java, not EL.
    private String _scriptBody;
    // What the last scan found: the end of its construct, whether it lacks its closing
    // delimiter, and the name of a tag.
    private int _end;
    private boolean _unterminated;
    private String _tagName;

    public JspScanner(TextBufferReader reader, ITokenStreamBuilder builder)
    {
        _text = reader.getTextBuffer().getText();
        _length = _text.length();
        _builder = builder;
    }

    public Symbol next_token() throws IOException
    {
        int start = _pos;
        if (start >= _length)
            return new Symbol(0, null);
        int kind;
        if (_tagDependent != null)
            kind = scanTagDependent(start);
        else if (_inCData)
            kind = scanCData(start);
        else {
            kind = scanAt(start, _length);
            if (kind == 10) {
                int i = start + 1;
                while (i < _length && scanAt(i, _length) == 10)
                    i++;
                kind = token(10, i, false);
            }
        }
        if (kind == 11)
            _inCData = true;
        else if (kind == 2 && _scriptBody == null && (_tagName.equals("jsp:scriptlet")
                || _tagName.equals("jsp:expression") || _tagName.equals("jsp:declaration")))
            _scriptBody = _tagName;
        else if (kind == 3 && _tagName.equals(_scriptBody))
            _scriptBody = null;
        _pos = _end;
        return new Symbol(kind, _builder.addToken(kind, start, _end));
    }

    public void setActionContext(IJspActionContext context)
    {
        _context = context;
    }

    public void setELIgnored(boolean ignored)
    {
        _elIgnored = ignored;
    }

    public boolean isXmlDoc()
    {
        return _xmlDoc;
    }

    public void setXmlDoc(boolean xmlDoc)
    {
        _xmlDoc = xmlDoc;
    }

    public void setTagDependent(boolean on, String qualifiedName)
    {
        _tagDependent = on ? qualifiedName : null;
    }

    public boolean isUnterminated()
    {
        return _unterminated;
    }

    private int token(int kind, int end, boolean unterminated)
    {
        _end = end;
        _unterminated = unterminated;
        return kind;
    }

    /**
     * The kind of the construct that starts at i, or 10 when i is inside template text.
     */
    private int scanAt(int i, int limit)
    {
        char c = _text.charAt(i);
        if (c == '$')
            return isELStart(i, limit) ? scanEL(i, limit) : 10;
        if (c != '<' || i + 1 >= limit)
            return 10;
        if (_xmlDoc) {
            if (_text.startsWith("<!--", i))
                return scanTo(5, i + 4, "-->");
            if (_text.startsWith("<![CDATA[", i))
                return token(11, i + 9, false);
            if (_text.startsWith("<?xml", i) && i + 5 < _length && Character.isWhitespace(_text.charAt(i + 5))) {
                int close = _text.indexOf("?>", i + 5);
                return close < 0 ? token(1, i + 5, false) : token(14, close + 2, false);
            }
        } else if (_text.charAt(i + 1) == '%') {
            if (_text.startsWith("<%--", i))
                return scanTo(5, i + 4, "--%>");
            char d = i + 2 < _length ? _text.charAt(i + 2) : 0;
            if (d == '@')
                return scanTo(6, i + 3, "%>");
            if (d == '!')
                return scanTo(7, i + 3, "%>");
            if (d == '=')
                return scanTo(8, i + 3, "%>");
            return scanTo(9, i + 2, "%>");
        }
        return scanTag(i);
    }

    private int scanTo(int kind, int from, String close)
    {
        int i = _text.indexOf(close, from);
        return i < 0 ? token(kind, _length, true) : token(kind, i + close.length(), false);
    }

    private boolean isELStart(int i, int limit)
    {
        // "\${" is text.
        return !_elIgnored && _scriptBody == null && i + 1 < limit && _text.charAt(i + 1) == '{'
                && (i == 0 || _text.charAt(i - 1) != '\\');
    }

    /**
     * "${" to its matching "}", past braces in quoted strings. In XML text a '<' is markup, so
     * it ends an unterminated expression.
     */
    private int scanEL(int i, int limit)
    {
        if (_xmlDoc && !_inCData) {
            int lt = _text.indexOf('<', i);
            if (lt >= 0 && lt < limit)
                limit = lt;
        }
        int depth = 0;
        for (int j = i + 1; j < limit; j++) {
            char c = _text.charAt(j);
            if (c == '{')
                depth++;
            else if (c == '}' && --depth == 0)
                return token(13, j + 1, false);
            else if (c == '"' || c == '\'') {
                for (j++; j < limit && _text.charAt(j) != c; j++) {
                    if (_text.charAt(j) == '\\')
                        j++;
                }
            }
        }
        return token(13, limit, true);
    }

    /**
     * A start or end tag: in standard syntax only with an action prefix, in XML syntax any
     * element. A tag that does not close gives a bad token of its name.
     */
    private int scanTag(int i)
    {
        boolean end = _text.charAt(i + 1) == '/';
        int n = end ? i + 2 : i + 1;
        if (n >= _length || !(Character.isLetter(_text.charAt(n)) || _text.charAt(n) == '_'))
            return 10;
        int k = n;
        while (k < _length && isNameChar(_text.charAt(k)))
            k++;
        String name = _text.substring(n, k);
        if (!_xmlDoc) {
            int colon = name.indexOf(':');
            if (colon < 0 || colon == name.length() - 1 || _context == null
                    || !_context.isActionPrefix(name.substring(0, colon)))
                return 10;
        }
        _tagName = name;
        for (int j = k; j < _length; j++) {
            char c = _text.charAt(j);
            if (c == '>')
                return token(end ? 3 : 2, j + 1, false);
            if (end) {
                if (c == '<')
                    break;
            } else if (c == '/' && j + 1 < _length && _text.charAt(j + 1) == '>')
                return token(4, j + 2, false);
            else if (c == '"' || c == '\'')
                j = skipValue(j);
            else if (c == '<')
                j = skipRequestTime(j);
        }
        return token(1, k, false);
    }

    /**
     * The closing quote of the attribute value that starts at i, or the end of the text when it
     * does not close. Standard syntax has backslash escapes and request-time values in it; XML
     * has no '<' in it.
     */
    private int skipValue(int i)
    {
        char quote = _text.charAt(i);
        for (int j = i + 1; j < _length; j++) {
            char c = _text.charAt(j);
            if (c == quote)
                return j;
            if (c == '<' && (_xmlDoc || _text.startsWith("<%=", j)))
                j = skipRequestTime(j);
            else if (c == '\\' && !_xmlDoc)
                j++;
        }
        return _length;
    }

    /**
     * Past the "%>" of a "<%=" at i in standard syntax; any other '<' fails the tag.
     */
    private int skipRequestTime(int i)
    {
        int close = _xmlDoc || !_text.startsWith("<%=", i) ? -1 : _text.indexOf("%>", i + 3);
        return close < 0 ? _length : close + 1;
    }

    private static boolean isNameChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':';
    }

    private int scanTagDependent(int start)
    {
        String close = "</" + _tagDependent;
        for (int i = _text.indexOf(close, start); i >= 0; i = _text.indexOf(close, i + 1)) {
            int j = i + close.length();
            while (j < _length && Character.isWhitespace(_text.charAt(j)))
                j++;
            if (j < _length && _text.charAt(j) == '>') {
                if (i > start)
                    return token(10, i, false);
                _tagName = _tagDependent;
                return token(3, j + 1, false);
            }
        }
        return token(10, _length, false);
    }

    /**
     * CDATA content: text and EL up to "]]>".
     */
    private int scanCData(int start)
    {
        int close = _text.indexOf("]]>", start);
        if (close == start) {
            _inCData = false;
            return token(12, start + 3, false);
        }
        int limit = close < 0 ? _length : close;
        if (isELStart(start, limit))
            return scanEL(start, limit);
        int i = start + 1;
        while (i < limit && !isELStart(i, limit))
            i++;
        return token(10, i, i == _length);
    }
}
