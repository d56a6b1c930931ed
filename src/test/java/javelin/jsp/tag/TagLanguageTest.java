/*
 * Tests the tag-reading language on slices of raw text, and also the script scanner and the escape
 * transducers for scriptlets and page imports. parse reads only file[start, end) but keeps file
 * offsets. It can pass a parse context whose only custom part is the attribute transducers.
 * Results are checked through tag and attribute fields, token spans, and diagnostics printed as id
 * followed by start-end.
 */
package javelin.jsp.tag;

import static org.junit.Assert.*;

import com.bea.compiler.*;
import com.bea.languages.ITransducer;
import java.util.ArrayList;
import java.util.List;
import javelin.jsp.*;
import javelin.jsp.script.*;
import javelin.jsp.tag.TagNode.Attribute;
import javelin.jsp.tag.TagNode.Tag;
import org.junit.Test;

/**
 * The tag language, the script scan and the script transducers.
 */
public class TagLanguageTest
{
    private TokenStream _ts;

    /** Parses file[start, end) with a page whose attribute transducers are given, or no page. */
    private Tag parse(String file, int start, int end, final ITransducer[] attrTransducers)
    {
        // The stream covers the whole file, while the parsed buffer below covers only the slice,
        // shifted to its file offset.
        _ts = new TokenStream(new TextBuffer(file), new DiagnosticList());
        Object ctx = attrTransducers == null ? null : new JspParseContext(
            new JspParser(null, new Ast(_ts, null), new JspAnalyzer(null, null, null)) {
                public ITransducer[] getAttributeTransducer()
                {
                    return attrTransducers;
                }
            });
        return (Tag) new TagLanguageX().parse(TextBuffer.transform(file.substring(start, end), start, null), _ts, ctx);
    }

    private List<String> diags()
    {
        List<String> ids = new ArrayList<String>();
        for (Diagnostic d : _ts.getDiagnosticList().getDiagnostics())
            ids.add(d.getMessageId() + d.getStartingOffset() + "-" + d.getEndingOffset());
        return ids;
    }

    private static String span(IToken t)
    {
        return t.getStartingOffset() + "-" + t.getEndingOffset();
    }

    @Test
    public void namesValuesAndOffsets()
    {
        String f = "<jsp:include page=\"a.jsp\" flush = 't' x v=\"<%= e %>\">";
        // The slice drops the outer "<" and ">".
        Tag tag = parse(f, 1, f.length() - 1, null);
        assertEquals("jsp:include", tag.getQualifiedName());
        assertEquals("1-12", span(tag.name));
        Attribute a = tag.attrs;
        assertEquals("page", a.getName());
        assertEquals("13-17", span(a.name));
        // The span 18-25 includes both quotes, while getValue returns the five characters inside
        // them.
        assertEquals("18-25", span(a.value));
        assertEquals("a.jsp", a.getValue());
        assertFalse(a.isExpr);
        a = a.next;
        // Spaces around "=" and single quotes are both accepted.
        assertEquals("flush=t", a.getName() + "=" + a.getValue());
        a = a.next;
        assertEquals("x", a.getName());
        // An attribute with no "=" has neither a value token nor a value string.
        assertNull(a.value);
        assertNull(a.valueString);
        a = a.next;
        // A <%= %> value marks a request-time expression.
        assertTrue(a.isExpr);
        assertNull(a.next);
        assertTrue(diags().isEmpty());
        // The slice " \t " holds only whitespace and yields no tag.
        assertNull(parse(" <%@ \t %>", 4, 7, null));
    }

    @Test
    public void valuesAreUnescapedByThePageTransducers()
    {
        // The file is 20 characters; w's value starts at its quote at 17 and stops at the slice
        // end 19.
        String f = "<a v=\"x\\\"y<\\%\" w='q>";
        Tag tag = parse(f, 1, f.length() - 1, new ITransducer[] {new QuotingEscapeTransducer(false)});
        // Backslash-quote and backslash-percent are unescaped by the quoting transducer.
        assertEquals("x\"y<%", tag.attrs.getValue());
        Attribute w = tag.attrs.next;
        assertTrue(w.isUnterminated);
        assertEquals("17-19", span(w.value));
        assertEquals("q", w.getValue());
        assertEquals("[jsp.tag.attr.unterminated17-19]", diags().toString());

        // XML syntax: entities, no backslash escapes, and %= e % is a request-time value.
        tag = parse("a v=\"&lt;\\\" w='%= e %'", 0, 22, new ITransducer[] {new XMLSimpleTransducer()});
        // &lt; decodes but the backslash stays and does not escape the quote, so the value ends at
        // index 10.
        assertEquals("<\\", tag.attrs.getValue());
        assertTrue(tag.attrs.next.isExpr);
    }

    @Test
    public void malformedPartsAreReportedAndSkipped()
    {
        String f = "<%@ page =\"x y\" a=b $% c=\"d\" %>";
        Tag tag = parse(f, 3, f.length() - 2, null);
        // The slice starts at 3, after "<%@".
        assertEquals("page", tag.nameString);
        assertEquals("a", tag.attrs.getName());
        assertNull(tag.attrs.value);
        assertEquals("c=d", tag.attrs.next.getName() + "=" + tag.attrs.next.getValue());
        // 9-15 is ="x y" with no name, 17-19 is the unquoted =b, leaving a without a value, and
        // 20-22 is the stray "$%".
        assertEquals("[jsp.tag.attr.malformed9-15, jsp.tag.attr.malformed17-19, jsp.tag.attr.malformed20-22]",
                     diags().toString());
    }

    @Test
    public void scriptScanKinds()
    {
        // A number with an exponent, a line comment, a string with an escaped quote, a char
        // literal, a shift-assign, a hex number, a block comment and an unclosed string.
        String s = "x=1.5e+3;// c\n\"s\\\"\" 'c' a>>>=0x1E-2 /* k */ \"open";
        TokenStream ts = new TokenStream(new TextBuffer(s), new DiagnosticList());
        // The scanner returns null and only fills the token stream.
        assertNull(new ScriptScanLanguageX(null, null).parse(TextBuffer.transform(s, 0, null), ts, null));
        StringBuilder kinds = new StringBuilder();
        for (IToken t : ts.getTokens())
            kinds.append(t.getType());
        assertEquals("15256431525264", kinds.toString());
        // Token 2 is "1.5e+3", kept whole from 2 to 8.
        assertEquals("2-8", span(ts.getTokens().get(2)));
        Diagnostic d = ts.getDiagnosticList().getDiagnostics().get(0);
        assertEquals("jsp.script.unterminated", d.getMessageId());
        // The unclosed string is reported from its quote, five characters before the end.
        assertEquals(s.length() - 5, d.getStartingOffset());
    }

    @Test
    public void scriptAndImportTransducers()
    {
        // "%\>" becomes "%>", while a trailing "%\" is left alone.
        assertEquals("a%>b%\\", transform("a%\\>b%\\", new ScriptletEscapeTransducer()));
        // \" becomes a plain quote, but \$ keeps its backslash.
        assertEquals("java.util.*, a\"b\\$", transform("java.util.*, a\\\"b\\$", new PageImportTransducer()));
        assertEquals("a;b", transform("a;b", new PageImportTransducer()));
        // Each ";" becomes "," and a doubled backslash becomes one.
        assertEquals("a, b,\\c", transform("a; b;\\\\c", new BackCompatPageImportTransducer()));
    }

    private static String transform(String s, ITransducer t)
    {
        // The transducer runs over the whole string from offset 0.
        return TextBuffer.transform(s, 0, new ITransducer[] {t}).getText();
    }
}
