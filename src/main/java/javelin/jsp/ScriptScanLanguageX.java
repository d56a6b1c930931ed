package javelin.jsp;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IJavelin;
import com.bea.compiler.TextBuffer;
import com.bea.compiler.TokenStream;
import com.bea.languages.Language;
import com.bea.languages.jsp.IJspScriptLanguage;

/**
 * Scans a script region into Java tokens, skipping whitespace. It builds no tree.
 */
public class ScriptScanLanguageX extends Language
{
    /** Identifiers and keywords. */
    public static final int IDENTIFIER = 1;
    public static final int NUMBER = 2;
    public static final int CHARACTER = 3;
    public static final int STRING = 4;
    /** Operators and separators, and any other character. */
    public static final int OPERATOR = 5;
    public static final int COMMENT = 6;

    /**
     * The operators longer than one character, each before its own prefixes.
     */
    private static final String[] s_operators = {
        ">>>=", "<<=", ">>=", ">>>", "...", "->", "::", "++", "--", "&&", "||", "==", "!=", "<=",
        ">=", "+=", "-=", "*=", "/=", "&=", "|=", "^=", "%=", "<<", ">>",
    };

    /**
     * Every script language is scanned as Java, so neither argument changes the scan.
     */
    public ScriptScanLanguageX(IJavelin javelin, IJspScriptLanguage scriptLang)
    {
    }

    public Object parse(TextBuffer text, TokenStream tokens, Object context)
    {
        String s = text.getText();
        int size = s.length();
        for (int i = 0; i < size; ) {
            char ch = s.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
                continue;
            }
            int start = i;
            int type;
            boolean unterminated = false;
            if (Character.isJavaIdentifierStart(ch)) {
                while (i < size && Character.isJavaIdentifierPart(s.charAt(i)))
                    i++;
                type = IDENTIFIER;
            } else if (isDigit(ch) || (ch == '.' && i + 1 < size && isDigit(s.charAt(i + 1)))) {
                i = skipNumber(s, i);
                type = NUMBER;
            } else if (ch == '"' || ch == '\'') {
                // A literal ends at its closing quote; a line break or the end comes first when
                // it is unterminated.
                for (i++; i < size && s.charAt(i) != ch && s.charAt(i) != '\n' && s.charAt(i) != '\r'; i++)
                    if (s.charAt(i) == '\\' && i + 1 < size)
                        i++;
                unterminated = i == size || s.charAt(i) != ch;
                if (!unterminated)
                    i++;
                type = ch == '"' ? STRING : CHARACTER;
            } else if (s.startsWith("//", i)) {
                while (i < size && s.charAt(i) != '\n' && s.charAt(i) != '\r')
                    i++;
                type = COMMENT;
            } else if (s.startsWith("/*", i)) {
                int close = s.indexOf("*/", i + 2);
                unterminated = close < 0;
                i = unterminated ? size : close + 2;
                type = COMMENT;
            } else {
                i += operatorLength(s, i);
                type = OPERATOR;
            }
            tokens.addToken(type, text.getFileOffset(start), text.getFileOffset(i));
            if (unterminated)
                tokens.getDiagnosticList().add(text.getFileOffset(start), text.getFileOffset(i),
                                               "jsp.script.unterminated", null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
        }
        return null;
    }

    private static boolean isDigit(char ch)
    {
        return ch >= '0' && ch <= '9';
    }

    /**
     * A number runs over letters, digits, '_' and '.', and over the sign of an exponent: after
     * 'e' or 'E', or after 'p' or 'P' in a hex number.
     */
    private static int skipNumber(String s, int i)
    {
        boolean hex = s.startsWith("0x", i) || s.startsWith("0X", i);
        for (i++; i < s.length(); i++) {
            char ch = s.charAt(i);
            char prev = Character.toLowerCase(s.charAt(i - 1));
            boolean sign = (ch == '+' || ch == '-') && prev == (hex ? 'p' : 'e');
            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '.' && !sign)
                break;
        }
        return i;
    }

    private static int operatorLength(String s, int i)
    {
        for (String op : s_operators)
            if (s.startsWith(op, i))
                return op.length();
        return 1;
    }
}
