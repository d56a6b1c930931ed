/*
 * Parses EL text in one of two modes fixed at construction: a single "${...}" for template text,
 * or an attribute value that mixes plain text with any number of "${...}" parts. Each "${...}" is
 * first lexed in full by lex, which also adds a token for every good lexeme to the stream. A
 * recursive-descent Parser then walks that lexeme list through conditional, binary, unary and
 * primary. A syntax error unwinds as a SyntaxError exception that parseEL catches and turns into
 * one diagnostic. Each lex call resets the lexeme list and position, so one Parser handles the
 * parts of an attribute one after another.
 */
package javelin.jsp.el;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.TextBuffer;
import com.bea.compiler.TokenStream;
import com.bea.languages.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javelin.jsp.el.ELNode.AttributeExpression;
import javelin.jsp.el.ELNode.AttributeExpressionWrapper;
import javelin.jsp.el.ELNode.Expression;

/**
 * The JSP 2.0 expression language. In template text the region is one "${...}" (possibly
 * unterminated) and the result is its expression. In an attribute value the result is an
 * AttributeExpression of the text parts and wrapped "${...}" parts, or null when the value holds
 * no EL. Errors give one diagnostic per parse, and the tree is then null (template) or cut at
 * the bad part (attribute).
 */
public class ELLanguage extends Language
{
    // Token kinds of the lexemes. BAD (a character that starts no lexeme, or an unclosed string)
    // and END (the end of the text) become no token.
    private static final int IDENTIFIER = 1;
    private static final int KEYWORD = 2;
    private static final int NUMBER = 3;
    private static final int STRING = 4;
    private static final int OPERATOR = 5;
    /**
     * BAD and END are the two largest kinds, so the test "_kind < BAD" in lex picks out the
     * lexemes that become tokens.
     */
    private static final int BAD = 6;
    private static final int END = 7;

    /**
     * Of these words, primary accepts only null, true and false as literals; the operator words
     * are matched by image in binary and unary.
     */
    private static final List<String> s_keywords = Arrays.asList("and", "or", "not", "eq", "ne", "lt", "gt", "le",
            "ge", "div", "mod", "empty", "true", "false", "null", "instanceof");

    // Longest first, so that "<=" wins over "<". "${" comes before "$" can start an identifier.
    private static final String[] s_operators = { "${", "==", "!=", "<=", ">=", "&&", "||", "}", ".", "[", "]", "(",
            ")", ",", ":", "?", "+", "-", "*", "/", "%", "!", "<", ">" };

    // The binary operators from the lowest precedence to the highest, each as pairs of the source
    // form and the operator the tree keeps.
    private static final String[][] s_levels = {
        { "||", "||", "or", "||" },
        { "&&", "&&", "and", "&&" },
        { "==", "==", "eq", "==", "!=", "!=", "ne", "!=" },
        { "<", "<", "lt", "<", ">", ">", "gt", ">", "<=", "<=", "le", "<=", ">=", ">=", "ge", ">=" },
        { "+", "+", "-", "-" },
        { "*", "*", "/", "/", "div", "/", "%", "%", "mod", "%" },
    };

    /**
     * Chooses parseAttribute over parseEL(0) on every parse call.
     */
    private final boolean _attribute;

    public ELLanguage(boolean attribute)
    {
        _attribute = attribute;
    }

    /**
     * A new Parser per call, so no lexemes or position carry over from one region to the next.
     */
    public Object parse(TextBuffer text, TokenStream tokens, Object context)
    {
        Parser parser = new Parser(text, tokens);
        // In template mode "${" must be the first lexeme; lex skips any whitespace before it.
        return _attribute ? parser.parseAttribute() : parser.parseEL(0);
    }

    /**
     * _start and _end are offsets into the region text, mapped by getFileOffset only when a token
     * or diagnostic is made; _value holds the Long, Double or unescaped string of a literal, else
     * null.
     */
    private static class Lexeme
    {
        final int _kind;
        final int _start;
        final int _end;
        final String _image;
        final Object _value;

        Lexeme(int kind, int start, int end, String image, Object value)
        {
            _kind = kind;
            _start = start;
            _end = end;
            _image = image;
            _value = value;
        }
    }

    /**
     * Thrown at the first unexpected lexeme to unwind the whole descent straight to parseEL,
     * carrying that lexeme for the diagnostic's range and text.
     */
    private static class SyntaxError extends RuntimeException
    {
        final Lexeme _at;

        SyntaxError(Lexeme at)
        {
            _at = at;
        }
    }

    /**
     * One parse: the lexemes of the current "${...}" and the position in them.
     */
    private static class Parser
    {
        private final TextBuffer _text;
        private final String _s;
        private final TokenStream _tokens;
        /**
         * Both are replaced by each lex call, so they always describe the "${...}" being parsed
         * now.
         */
        private List<Lexeme> _lexemes;
        private int _next;

        Parser(TextBuffer text, TokenStream tokens)
        {
            _text = text;
            _s = text.getText();
            _tokens = tokens;
        }

        /**
         * Example "a${x}b": 'a' is buffered, then at offset 1 Text("a") is flushed, parseEL(1)
         * lexes "${", "x" and "}" ending at 5, and the trailing 'b' becomes a final Text("b").
         */
        AttributeExpression parseAttribute()
        {
            List<Expression> parts = new ArrayList<Expression>();
            StringBuilder text = new StringBuilder();
            boolean hasEL = false;
            for (int i = 0; i < _s.length(); ) {
                if (_s.startsWith("\\$", i)) {
                    // The quoting transducer keeps the backslash of "\$" so that it is seen here.
                    text.append('$');
                    i += 2;
                } else if (_s.startsWith("${", i)) {
                    if (text.length() > 0)
                        parts.add(new ELNode.Text(text.toString()));
                    text.setLength(0);
                    AttributeExpressionWrapper wrapper = new AttributeExpressionWrapper();
                    wrapper.expression = parseEL(i);
                    parts.add(wrapper);
                    hasEL = true;
                    // After a failed part, the rest of the value is not scanned, so the part list
                    // ends with a wrapper whose expression is null.
                    if (wrapper.expression == null)
                        break;
                    // On success the last lexeme is the closing "}", since lex stops at the first
                    // one, so scanning resumes just after it.
                    i = _lexemes.get(_lexemes.size() - 1)._end;
                } else {
                    text.append(_s.charAt(i++));
                }
            }
            // Text containing no "${" gives null even when "\$" sequences were unescaped.
            if (!hasEL)
                return null;
            if (text.length() > 0)
                parts.add(new ELNode.Text(text.toString()));
            AttributeExpression attr = new AttributeExpression();
            attr.expressions = parts;
            return attr;
        }

        /**
         * Parses the "${...}" at the offset; null after a syntax error, which is reported.
         */
        Expression parseEL(int start)
        {
            lex(start);
            try {
                expect("${");
                Expression e = conditional();
                expect("}");
                return e;
            } catch (SyntaxError x) {
                // END means the text ran out before "}", so everything from the "${" to the region
                // end is marked unterminated; any other lexeme is reported over its own range,
                // with its image as the message argument.
                if (x._at._kind == END)
                    _tokens.getDiagnosticList().add(_text.getFileOffset(start), _text.getFileOffset(_s.length()),
                            "jsp.el.unterminated", null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                else
                    _tokens.getDiagnosticList().add(_text.getFileOffset(x._at._start),
                            _text.getFileOffset(x._at._end), "jsp.el.syntax", new Object[] { x._at._image }, //$NON-NLS-1$
                            Diagnostic.Severity.ERROR);
                return null;
            }
        }

        /**
         * Lexes up to the first "}" (no EL lexeme holds one outside a string), a bad lexeme or the
         * end of the text.
         */
        private void lex(int i)
        {
            _lexemes = new ArrayList<Lexeme>();
            _next = 0;
            // Stops right after adding a BAD, END or "}" lexeme, so the list always ends with one
            // of these three; peek relies on that last lexeme as a sentinel.
            for (Lexeme l = null; l == null || l._kind < BAD && !l._image.equals("}"); i = l._end) {
                while (i < _s.length() && " \t\r\n".indexOf(_s.charAt(i)) >= 0)
                    i++;
                l = lexeme(i);
                _lexemes.add(l);
                // BAD and END lexemes get no token, so a diagnostic is the only trace they leave.
                if (l._kind < BAD)
                    _tokens.addToken(l._kind, _text.getFileOffset(l._start), _text.getFileOffset(l._end));
            }
        }

        private Lexeme lexeme(int i)
        {
            if (i == _s.length())
                return new Lexeme(END, i, i, "", null);
            char c = _s.charAt(i);
            int j = i + 1;
            // Numbers are tried before operators, so ".5" lexes as one number rather than "."
            // followed by 5.
            if (Character.isDigit(c) || c == '.' && j < _s.length() && Character.isDigit(_s.charAt(j)))
                return number(i);
            for (String op : s_operators)
                if (_s.startsWith(op, i))
                    return new Lexeme(OPERATOR, i, i + op.length(), op, null);
            if (Character.isJavaIdentifierStart(c)) {
                while (j < _s.length() && Character.isJavaIdentifierPart(_s.charAt(j)))
                    j++;
                String word = _s.substring(i, j);
                // The whole word is taken first and only then looked up, so "order" stays one
                // identifier instead of "or" plus "der".
                return new Lexeme(s_keywords.contains(word) ? KEYWORD : IDENTIFIER, i, j, word, null);
            }
            if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder();
                // Example: 'it\'s' gives the value it's, while in "a\nb" the backslash is kept;
                // the image always includes both quotes.
                for (; j < _s.length() && _s.charAt(j) != c; j++) {
                    // \\, \' and \" stand for the quoted character; any other backslash is kept.
                    if (_s.charAt(j) == '\\' && j + 1 < _s.length() && "\\'\"".indexOf(_s.charAt(j + 1)) >= 0)
                        j++;
                    value.append(_s.charAt(j));
                }
                // A string with no closing quote runs to the end of the text and is BAD, not END,
                // so parseEL reports it as a syntax error at the string rather than as
                // unterminated.
                if (j == _s.length())
                    return new Lexeme(BAD, i, j, _s.substring(i, j), null);
                return new Lexeme(STRING, i, j + 1, _s.substring(i, j + 1), value.toString());
            }
            // Any other character, such as '#', becomes a one-character BAD lexeme, which ends
            // lexing.
            return new Lexeme(BAD, i, j, _s.substring(i, j), null);
        }

        /**
         * An integer (a Long) or a floating number (a Double): 1, 1.5, 1., .5, 1e3, 1.5E-3.
         */
        private Lexeme number(int i)
        {
            // Trace of "1.5E-3": the digits end at 1, the '.' makes it floating and the fraction
            // ends at 3, 'E' and '-' move e to 5, and one more digit ends it at 6, giving Double
            // 0.0015.
            int j = digits(i);
            boolean floating = j < _s.length() && _s.charAt(j) == '.';
            if (floating)
                j = digits(j + 1);
            int e = j < _s.length() && (_s.charAt(j) == 'e' || _s.charAt(j) == 'E') ? j + 1 : j;
            if (e > j && e < _s.length() && (_s.charAt(e) == '+' || _s.charAt(e) == '-'))
                e++;
            // Without exponent digits, as in "1e", j stays before the 'e', so "1" is the number
            // and "e" lexes next as an identifier.
            if (e > j && digits(e) > e) {
                floating = true;
                j = digits(e);
            }
            String image = _s.substring(i, j);
            try {
                return new Lexeme(NUMBER, i, j, image, floating ? (Object) Double.valueOf(image) : Long.valueOf(image));
            } catch (NumberFormatException x) {
                return new Lexeme(BAD, i, j, image, null); // too large for a long
            }
        }

        private int digits(int i)
        {
            while (i < _s.length() && Character.isDigit(_s.charAt(i)))
                i++;
            return i;
        }

        private Lexeme peek(int ahead)
        {
            // Clamped to the last lexeme, which lex guarantees is BAD, END or "}", so looking
            // ahead past the end returns that sentinel instead of throwing.
            return _lexemes.get(Math.min(_next + ahead, _lexemes.size() - 1));
        }

        private boolean accept(String image)
        {
            // Matches by image only, so keyword operators like "and" match like symbols, and
            // string images keep their quotes and cannot match an operator.
            if (!peek(0)._image.equals(image))
                return false;
            _next++;
            return true;
        }

        private void expect(String image)
        {
            if (!accept(image))
                throw new SyntaxError(peek(0));
        }

        private Expression conditional()
        {
            // Both branches recurse into conditional, so "a ? b : c ? d : e" groups as a ? b : (c
            // ? d : e).
            Expression test = binary(0);
            if (!accept("?"))
                return test;
            Expression then = conditional();
            expect(":");
            return new ELNode.Conditional(test, then, conditional());
        }

        private Expression binary(int level)
        {
            if (level == s_levels.length)
                return unary();
            // Each level reads its operands at the next higher level and folds to the left: "1 - 2
            // - 3" becomes Binary("-", Binary("-", 1, 2), 3), and "a div b" is kept as Binary("/",
            // a, b).
            Expression left = binary(level + 1);
            for (boolean more = true; more; ) {
                more = false;
                // Pairs are tried in order, and an accepted one restarts the scan for another
                // operator at this level; lex already made "<=" a single lexeme, so "<" listed
                // first cannot take it.
                for (int k = 0; k < s_levels[level].length && !more; k += 2)
                    if (accept(s_levels[level][k])) {
                        left = new ELNode.Binary(s_levels[level][k + 1], left, binary(level + 1));
                        more = true;
                    }
            }
            return left;
        }

        private Expression unary()
        {
            // The prefix operators recurse, so "- - x" nests two Unary nodes, and "not" is stored
            // as "!".
            if (accept("-"))
                return new ELNode.Unary("-", unary());
            if (accept("!") || accept("not"))
                return new ELNode.Unary("!", unary());
            if (accept("empty"))
                return new ELNode.Unary("empty", unary());
            Expression value = primary();
            // The postfix chain folds left: "a.b[c]" becomes Access(Access(a, "b", null), null,
            // c).
            while (true) {
                if (accept(".")) {
                    // The name after '.' must be an IDENTIFIER lexeme, so a keyword there raises a
                    // SyntaxError.
                    if (peek(0)._kind != IDENTIFIER)
                        throw new SyntaxError(peek(0));
                    value = new ELNode.Access(value, _lexemes.get(_next++)._image, null);
                } else if (accept("[")) {
                    value = new ELNode.Access(value, null, conditional());
                    expect("]");
                } else {
                    return value;
                }
            }
        }

        private Expression primary()
        {
            Lexeme l = peek(0);
            if (accept("(")) {
                Expression e = conditional();
                expect(")");
                return e;
            }
            if (l._kind == NUMBER || l._kind == STRING || l._image.equals("null")
                    || l._image.equals("true") || l._image.equals("false")) {
                _next++;
                // Only the keyword literals are converted here ("null" to null, "true" and "false"
                // to a Boolean); numbers and strings reuse the value computed by the lexer.
                Object value = l._kind == KEYWORD ? (l._image.equals("null") ? null : Boolean.valueOf(l._image)) : l._value;
                return new ELNode.Literal(l._image, value);
            }
            if (l._kind != IDENTIFIER)
                throw new SyntaxError(l);
            _next++;
            // A call is "prefix:name(" or "name(" (the default namespace).
            String prefix = "";
            // Three lexemes of look-ahead: "fn:f(" is a prefixed call, while "a:b" with no "(" is
            // left alone so that the ':' of a conditional is not taken as a prefix.
            if (peek(0)._image.equals(":") && peek(1)._kind == IDENTIFIER && peek(2)._image.equals("(")) {
                prefix = l._image;
                _next++;
                l = _lexemes.get(_next++);
            }
            if (!accept("("))
                return new ELNode.Identifier(l._image);
            List<Expression> args = new ArrayList<Expression>();
            // "f()" gives an empty argument list; otherwise the arguments are comma-separated
            // conditionals that must end with ")".
            if (!accept(")")) {
                do {
                    args.add(conditional());
                } while (accept(","));
                expect(")");
            }
            return new ELNode.Call(prefix, l._image, args);
        }
    }
}
