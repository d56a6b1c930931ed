/*
 * Parses standard-syntax JSP pages and checks the node sequence, the page directive values read
 * back, and the diagnostics for faulty directives and actions. Each test writes one page into the
 * web application, parses it, and compares the diagnostic ids in order. A change in reporting
 * order therefore fails a test just as a missing report does.
 */
package javelin.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.TokenStream;
import com.bea.languages.jsp.IJspDirectives;

import java.util.Arrays;
import java.util.List;

import javelin.jsp.ast.Action;
import javelin.jsp.ast.Declaration;
import javelin.jsp.ast.Expression;
import javelin.jsp.ast.JspNode;
import javelin.jsp.ast.Page;
import javelin.jsp.ast.Scriptlet;
import javelin.jsp.tag.TagNode;

import org.junit.Test;

/**
 * Standard-syntax pages and their page directives.
 */
public class StandardPageTest extends WebAppTestSupport
{
    @Test
    public void pageBecomesItsNodesInOrder() throws Exception
    {
        // The expected type list has one entry per node, including the text runs between
        // constructs. Children 3, 5 and 7 are cast to Declaration, Scriptlet and Expression, which
        // pins where those kinds sit in the list.
        write("/a.jsp", "<%@ page info=\"i\" %><%-- note --%><html>\n<%! int n = 3; %>\n"
            + "<% for (int i = 0; i < n; i++) { %><li><%= i %></li><% } %>\n</html>");
        Page page = parse("/a.jsp");
        assertEquals("3,8,7,4,7,6,7,5,7,6,7", types(page));
        assertEquals(Arrays.asList(), ids());
        List children = page.getChildren();
        assertEquals("<%= i %>", text((JspNode) children.get(7)));
        // The Java inside each scripting element gets its own token stream. "int n = 3;" gives 5
        // tokens. The for header "for (int i = 0; i < n; i++) {" gives 15, and the bare i gives 1.
        assertEquals(5, tokens(((Declaration) children.get(3)).node.getTokenStream()));
        assertEquals(15, tokens(((Scriptlet) children.get(5)).node.getTokenStream()));
        assertEquals(1, tokens(((Expression) children.get(7)).node.getTokenStream()));
    }

    /**
     * Takes Object so any getTokenStream result can be passed; a value that is not a TokenStream
     * fails with ClassCastException.
     */
    private static int tokens(Object stream)
    {
        return ((TokenStream) stream).getTokens().size();
    }

    @Test
    public void pageDirectiveSettingsReadBack() throws Exception
    {
        // The second page directive's import adds to the first rather than counting as a repeated
        // attribute.
        write("/d.jsp", "<%@ page contentType=\"text/html; charset=UTF-8\" import=\"java.util.*, java.io.File\""
            + " buffer=\"16kb\" session=\"false\" isThreadSafe=\"false\" info=\"x\" errorPage=\"err.jsp\" %>"
            + "<%@ page import=\"java.net.URI\" %>");
        IJspDirectives d = parse("/d.jsp").directives;
        assertEquals(Arrays.asList(), ids());
        // 16kb reads back as 16 * 1024 = 16384 bytes.
        assertEquals(16384, d.getBufferSize());
        assertFalse(d.isSessionAware());
        assertFalse(d.isThreadSafe());
        assertEquals("text/html; charset=UTF-8", d.getContentType());
        assertEquals("x", d.getInfo());
        assertEquals("err.jsp", d.getErrorPage());
        // One import entry per directive. "java.util.*, java.io.File" tokenizes as java . util . *
        // , java . io . File = 11 tokens, and java.net.URI as 5.
        assertEquals(2, d.getImports().length);
        assertEquals(11, tokens(d.getImports()[0].getTokenStream()));
        assertEquals(5, tokens(d.getImports()[1].getTokenStream()));
    }

    @Test
    public void mistakesGiveTheirDiagnostics() throws Exception
    {
        // Each directive is wrong in one way, and the expected ids follow source order. info twice
        // in one directive, contentType across two directives, and errorPage after a valueless
        // errorPage all count as repeats, even when the values are equal.
        write("/e.jsp", "<%@ pge %><%@ page nosuch=\"1\" %><%@ page info=\"a\" info=\"a\" %>"
            + "<%@ page contentType=\"text/html\" %><%@ page contentType=\"text/xml\" %><%@ page language=\"cobol\" %>"
            + "<%@ page autoFlush=\"false\" buffer=\"none\" %><%@ page errorPage %><%@ page errorPage=\"x.jsp\" %>"
            + "<%@ %></jsp:include><jsp:nosuch/><jsp:include page=\"a.jsp\">");
        parse("/e.jsp");
        assertEquals(Arrays.asList("jsp.directive.unknown", "jsp.directive.attr.unknown",
            "jsp.directive.page.attr.repeat", "jsp.directive.page.attr.repeat", "jsp.directive.page.language.unknown",
            "jsp.directive.page.autoFlush-buffer-incompatible", "jsp.directive.attr.null-value",
            "jsp.directive.page.attr.repeat", "jsp.directive.empty", "jsp.action.end.unmatched",
            "jsp.action.tag.unknown", "jsp.action.start.unmatched"), ids());
        // The span each diagnostic reports: the bad directive name, the language value with its
        // quotes, and the action still open at the end.
        assertEquals("pge", at("jsp.directive.unknown"));
        assertEquals("\"cobol\"", at("jsp.directive.page.language.unknown"));
        assertEquals("jsp:include", at("jsp.action.start.unmatched"));
    }

    @Test
    public void lateLanguageAndAutoFlushWithoutBufferAreReported() throws Exception
    {
        // A language directive after a scriptlet is too late. autoFlush=false in a later directive
        // still conflicts with the earlier buffer=none, under the zero-length id rather than the
        // incompatible one.
        write("/l.jsp", "<% x(); %><%@ page language=\"cobol\" %><%@ page buffer=\"none\" %><%@ page autoFlush=\"false\" %>");
        parse("/l.jsp");
        assertEquals(Arrays.asList("jsp.directive.page.language.too-late",
            "jsp.directive.page.autoFlush-buffer-zero-length"), ids());
    }

    @Test
    public void requestTimeValueMayHoldQuotes() throws Exception
    {
        // The double quotes inside <%= %> do not end the attribute value. It stays one
        // request-time attribute, and offsets 18 and 34 bracket the value together with its outer
        // quotes.
        write("/q.jsp", "<jsp:include page=\"<%= \"y.jsp\" %>\"/>");
        Page page = parse("/q.jsp");
        assertEquals(Arrays.asList(), ids());
        TagNode.Attribute attr = ((Action) page.getFirstChild()).getTag().attrs;
        assertTrue(attr.isExpr);
        assertEquals(null, attr.next);
        assertEquals(18, attr.value.getStartingOffset());
        assertEquals(34, attr.value.getEndingOffset());
    }

    @Test
    public void unterminatedScriptletRunsToTheEnd() throws Exception
    {
        // With no %>, the scriptlet takes everything to the end of the file. The markup before it,
        // with b not being an action, is a single node.
        write("/u.jsp", "<b>x</b>\n<% int a = 1;");
        Page page = parse("/u.jsp");
        assertEquals("7,6", types(page));
        assertEquals("<% int a = 1;", text(page.getLastChild()));
    }

    @Test
    public void badBooleanAndIntegerValuesAreReported() throws Exception
    {
        // Both bad values are reported and the defaults stay in force: session-aware true and an
        // 8192-byte buffer.
        write("/b.jsp", "<%@ page session=\"yes\" buffer=\"99999999999k\" %>");
        IJspDirectives d = parse("/b.jsp").directives;
        assertEquals(Arrays.asList("jsp.directive.attr.boolean.invalid", "jsp.directive.attr.integer.invalid"), ids());
        assertTrue(d.isSessionAware());
        assertEquals(8192, d.getBufferSize());
    }
}
