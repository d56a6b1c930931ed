/*
 * Tests the EL parser directly on strings, with no page. The parse helper builds a shifted text
 * buffer and a token stream, then runs ELLanguage in template or attribute mode. Tests check the
 * tree's printed prefix form, token offsets, literal values, the function visitor's output, or the
 * single diagnostic recorded. _ts holds the stream of the latest parse, which is what tree's
 * callers and assertOneDiagnostic read.
 */
package javelin.jsp.el;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IToken;
import com.bea.compiler.TextBuffer;
import com.bea.compiler.TokenStream;
import com.bea.languages.ITransducer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javelin.jsp.el.ELNode.AttributeExpression;
import javelin.jsp.el.ELNode.Expression;
import javelin.jsp.script.QuotingEscapeTransducer;

import org.junit.Test;

/**
 * The EL grammar, the function visitor, attribute values and the error reports.
 */
public class ELLanguageTest
{
    /**
     * Replaced on every parse, so checks against it see only the most recent one.
     */
    private TokenStream _ts;

    /**
     * Parses raw file text starting at a file offset; attribute values go through the quoting
     * transducer as the parser's would.
     */
    private Object parse(boolean attribute, String raw, int start)
    {
        // start shifts every offset to a file position: with start 10, "${user.name}" puts user at
        // 12-16. Attribute mode unescapes through a QuotingEscapeTransducer, and template mode
        // uses no transducers.
        TextBuffer buf = TextBuffer.transform(raw, start,
                attribute ? new ITransducer[] { new QuotingEscapeTransducer(false) } : null);
        _ts = new TokenStream(buf, new DiagnosticList());
        // The boolean picks attribute mode, which yields an AttributeExpression of text and EL
        // parts; a syntax error yields null.
        return new ELLanguage(attribute).parse(buf, _ts, null);
    }

    private String tree(String el)
    {
        // String.valueOf prints "null" when the parse fails.
        return String.valueOf(parse(false, el, 0));
    }

    private void assertOneDiagnostic(String id, int start, int end, String arg)
    {
        List<Diagnostic> diags = _ts.getDiagnosticList().getDiagnostics();
        // Exactly one diagnostic is allowed; its first argument, if any, is the offending text.
        assertEquals(1, diags.size());
        Diagnostic d = diags.get(0);
        assertEquals(id, d.getMessageId());
        assertEquals(start, d.getStartingOffset());
        assertEquals(end, d.getEndingOffset());
        assertEquals(arg, d.getArgs() == null ? null : d.getArgs()[0]);
    }

    @Test
    public void templateELParsesWithThePrecedenceOfJsp20()
    {
        assertEquals("(. user name)", tree("${user.name}"));
        // * binds tighter than +, + than >, and ?: is loosest.
        assertEquals("(? (> (+ a (* b 2)) 3) 'x' \"y\")", tree("${a + b * 2 > 3 ? 'x' : \"y\"}"));
        assertEquals("(&& (! (empty list)) (. ([] list 0) ok))", tree("${not empty list and list[0].ok}"));
        // || is loosest, then &&, ==, <, binary -, with unary - tightest: -f - g is (- (- f) g).
        assertEquals("(|| (&& a b) (&& c (== d (< e (- (- f) g)))))", tree("${a && b || c && d == e < -f - g}"));
        // The middle branch holds a nested conditional, and the unprefixed call x() prints as
        // ":x".
        assertEquals("(? a (? b c d) (. (:x) y))", tree("${(a) ? b ? c : d : (x()).y}"));
        // Left-associative: (1 - 2) - 3, not 1 - (2 - 3).
        assertEquals("(- (- 1 2) 3)", tree("${1 - 2 - 3}"));
        assertEquals("(+ a (% b c))", tree("${a + b mod c}"));
        assertEquals("(/ (* a b) c)", tree("${a * b / c}"));
        // Checks only the last parse, because _ts is replaced each time.
        assertEquals(0, _ts.getDiagnosticList().getDiagnostics().size());
    }

    @Test
    public void tokensCarryFileOffsets()
    {
        parse(false, "${user.name}", 10);
        List<IToken> tokens = _ts.getTokens();
        // Token 1 is user at 12-16, and the last token ends at 22, the end of the 12-character
        // text shifted by 10.
        assertEquals(5, tokens.size());
        assertEquals(12, tokens.get(1).getStartingOffset());
        assertEquals(16, tokens.get(1).getEndingOffset());
        assertEquals(22, tokens.get(4).getEndingOffset());
    }

    @Test
    public void wordOperatorsAreTheirSymbols()
    {
        // Each word operator must give the same tree as its symbol, such as div for / and mod for
        // %.
        assertEquals(tree("${a == b || c != d && !(e < f) && g > h || i <= j / k % l >= m}"),
                tree("${a eq b or c ne d and not(e lt f) and g gt h or i le j div k mod l ge m}"));
    }

    @Test
    public void literalsKeepTheirValues()
    {
        // Integers become Long and decimals or exponents Double, with ".5" allowed without a
        // leading digit; \' and \\ are unescaped inside a string.
        Object[] values = { Long.valueOf(42), Double.valueOf(1.5), Double.valueOf(0.5), Double.valueOf(2e3),
            "it's \"q\" \\", Boolean.TRUE, null };
        String[] els = { "${42}", "${1.5}", "${.5}", "${2E+3}", "${'it\\'s \"q\" \\\\'}", "${true}", "${null}" };
        for (int i = 0; i < els.length; i++)
            assertEquals(els[i], values[i], ((ELNode.Literal) parse(false, els[i], 0))._value);
    }

    @Test
    public void visitorCollectsEachFunctionOnceInNestedCalls()
    {
        // f:upper occurs twice, once nested inside fn:join.
        Expression e = (Expression) parse(false, "${f:upper(name) + fn:join(f:upper(a), g(x, y:z()))[0]}", 0);
        assertEquals("(+ (f:upper name) ([] (fn:join (f:upper a) (:g x (y:z))) 0))", e.toString());
        FunctionELParseTreeVisitor v = new FunctionELParseTreeVisitor();
        e.visit(v);
        List<String> names = new ArrayList<String>();
        for (FunctionELParseTreeVisitor.Function f : v.getFunctions())
            names.add(f.getNamespace() + ":" + f.getMethod());
        // Each function appears once, in order of first appearance, and unprefixed g has an empty
        // namespace.
        assertEquals(Arrays.asList("f:upper", "fn:join", ":g", "y:z"), names);
    }

    @Test
    public void attributeValuesSplitIntoTextAndWrappedEL()
    {
        AttributeExpression a = (AttributeExpression) parse(true, "${base}/a.jsp", 0);
        assertEquals("(attr ${base} \"/a.jsp\")", a.toString());
        assertEquals(16, ((Expression) a.expressions.get(0)).getNodeType());
        // "\${" keeps ${x} as text merged with the following "-", while "\b" is not an escape and
        // keeps its backslash.
        assertEquals("(attr \"a${x}-\" ${(f:g y)} \"\\b\")", parse(true, "a\\${x}-${f:g(y)}\\b", 0).toString());
        // A value with no unescaped "${" gives null, as does "$ {" with a space.
        assertNull(parse(true, "\\${x}", 0));
        assertNull(parse(true, "plain $ {x}", 0));
    }

    @Test
    public void syntaxErrorsGiveOneDiagnosticAtTheToken()
    {
        // The "}" sits at index 5, so with start 10 it spans 15-16.
        assertNull(parse(false, "${a +}", 10));
        assertOneDiagnostic("jsp.el.syntax", 15, 16, "}");
        // Assignment is not in the grammar; the "=" at index 4 gives 14-15.
        assertNull(parse(false, "${a = b + c}", 10));
        assertOneDiagnostic("jsp.el.syntax", 14, 15, "=");
        // true is a keyword, so it cannot follow "."; it spans indexes 4-8, giving 14-18.
        assertNull(parse(false, "${a.true}", 10));
        assertOneDiagnostic("jsp.el.syntax", 14, 18, "true");
        // "b:c(" is a call, not the ":" of the conditional.
        assertNull(parse(false, "${a ? b:c(d)}", 10));
        // The conditional never gets its ":", so the error falls on the closing "}" at index 12,
        // giving 22-23.
        assertOneDiagnostic("jsp.el.syntax", 22, 23, "}");
        // The part in error stays, unparsed, and the rest of the value is left.
        assertEquals("(attr \"x\" ${null})", parse(true, "x${'a}${b}", 10).toString());
        // The quote at index 3 never closes, so the error runs from 13 to 20, the end of the
        // value.
        assertOneDiagnostic("jsp.el.syntax", 13, 20, "'a}${b}");
    }

    @Test
    public void unterminatedELIsReportedFromItsStart()
    {
        assertNull(parse(false, "${a", 10));
        // Spans from the "${" at 10 to the end at 13.
        assertOneDiagnostic("jsp.el.unterminated", 10, 13, null);
        // The first EL parses; the unterminated "${b" at index 4 spans 14-17 and leaves a null
        // part.
        assertEquals("(attr ${a} ${null})", parse(true, "${a}${b", 10).toString());
        assertOneDiagnostic("jsp.el.unterminated", 14, 17, null);
    }
}
