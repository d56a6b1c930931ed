/*
 * Tests analysis of pages in XML syntax. Each test writes files, parses one, and checks the
 * diagnostic ids, the page's directive values, and the shape or source text of the node tree. The
 * cases cover turning a whole document into actions and the document-level rules for roots,
 * doctype outputs and unclosed tags. They also cover picking the encoding from the prolog, the
 * page directive and a property group, a .jsp that starts with the root element, an included
 * prolog, and entities seen by EL and text.
 */
package javelin.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.TokenStream;

import java.util.Arrays;

import javelin.jsp.ast.Action;
import javelin.jsp.ast.ELExpression;
import javelin.jsp.ast.JspNode;
import javelin.jsp.ast.Page;
import javelin.jsp.ast.Template;

import org.junit.Test;

/**
 * JSP documents (XML syntax).
 */
public class XmlDocumentTest extends WebAppTestSupport
{
    /**
     * Left unclosed so each test can append more namespace declarations before its own ">".
     */
    private static final String ROOT = "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\"";

    @Test
    public void documentBecomesItsTree() throws Exception
    {
        // The descriptor's uri "/demo" is what the document's xmlns:d binds to, so d:hello
        // resolves to this tag.
        write("/WEB-INF/demo.tld", "<taglib><tlib-version>1.0</tlib-version><short-name>d</short-name><uri>/demo</uri>"
            + "<tag><name>hello</name><tag-class>demo.Hello</tag-class><body-content>empty</body-content></tag></taglib>");
        // The root mixes a scriptlet holding an escaped "<", an expression, jsp:text, a CDATA
        // section, a custom tag and a plain element with EL in an attribute.
        write("/a.jspx", ROOT + " xmlns:d=\"/demo\">\n<jsp:directive.page contentType=\"text/html\"/>\n"
            + "<jsp:scriptlet>if (a &lt; b) { x(); }</jsp:scriptlet><jsp:expression>a</jsp:expression>\n"
            + "<jsp:text>hi</jsp:text><![CDATA[<raw>]]><d:hello/><p class=\"${cls}\">t</p></jsp:root>");
        Page page = parse("/a.jspx");
        // Arrays.asList() with no arguments is empty, so this asserts that no diagnostics were
        // reported.
        assertEquals(Arrays.asList(), ids());
        assertTrue(page.directives.isXMLDocument());
        assertEquals("text/html", page.directives.getContentType());
        Action root = (Action) page.getFirstChild();
        assertEquals(7, root.getActionType());
        StringBuilder kinds = new StringBuilder();
        // Children of node type 7 are skipped; every other child is written as "a" plus its action
        // type or "n" plus its node type, followed by a space.
        for (Object o : root.getChildren())
            if (((JspNode) o).getNodeType() != 7)
                kinds.append(o instanceof Action ? "a" + ((Action) o).getActionType() : "n" + ((JspNode) o).getNodeType()).append(' ');
        assertEquals("a6 a4 a5 a1 n9 a0 a2 ", kinds.toString());
        // The index counts every child of the root, including those skipped in the loop above.
        Template script = (Template) ((Action) root.getChildren().get(3)).getFirstChild();
        assertEquals(12, ((TokenStream) script.node.getTokenStream()).getTokens().size());
        Action p = (Action) root.getLastChild();
        // The EL in the class value is flagged on the tag's first attribute.
        assertTrue(p.getTag().attrs.isELExpr);
    }

    @Test
    public void documentRulesAreChecked() throws Exception
    {
        // Two top-level elements.
        write("/two.jspx", "<a/><b/>");
        parse("/two.jspx");
        assertEquals(Arrays.asList("jsp.document.toomanyroots"), ids());
        // No element at all.
        write("/text.jspx", "just text");
        parse("/text.jspx");
        assertEquals(Arrays.asList("jsp.document.noroot"), ids());
        // Both jsp:output elements set doctype-system; only the duplicate is reported, once.
        write("/out.jspx", ROOT + "><jsp:output doctype-root-element=\"html\" doctype-system=\"a.dtd\"/>"
            + "<jsp:output doctype-system=\"b.dtd\"/></jsp:root>");
        parse("/out.jspx");
        assertEquals(Arrays.asList("jsp.action.output.doctype-system-duplicated"), ids());
        // jsp:output in a standard-syntax .jsp file is reported as being outside an XML file.
        write("/out.jsp", "<jsp:output omit-xml-declaration=\"true\"/>");
        parse("/out.jsp");
        assertEquals(Arrays.asList("jsp.action.output.not-xml-file"), ids());
        // b is never closed, and the diagnostic covers its name, as the next assertion shows.
        write("/open.jspx", "<a><b></a>");
        parse("/open.jspx");
        assertEquals(Arrays.asList("jsp.action.start.unmatched"), ids());
        assertEquals("b", at("jsp.action.start.unmatched"));
        write("/cdata.jspx", "<a><![CDATA[x</a>");
        parse("/cdata.jspx");
        // Checks only that this id is among those reported; others may also appear.
        assertTrue(ids().contains("jsp.cdata.start.unmatched"));
    }

    @Test
    public void prologEncodingIsCheckedAndUsed() throws Exception
    {
        // The property group gives pages under /c/ the page encoding UTF-8.
        write("/WEB-INF/web.xml", "<web-app><jsp-config><jsp-property-group><url-pattern>/c/*</url-pattern>"
            + "<page-encoding>UTF-8</page-encoding></jsp-property-group></jsp-config></web-app>");
        // The prolog says ISO-8859-1 while the page directive says UTF-8; write stores the file in
        // ISO-8859-1, so the ä is one byte.
        write("/p.jspx", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + ROOT + "><jsp:directive.page pageEncoding=\"UTF-8\"/>\u00e4</jsp:root>");
        Page page = parse("/p.jspx");
        assertEquals(Arrays.asList("jsp.directive.page.encoding.prologdifferent"), ids());
        // The prolog's encoding is kept, and the ä decodes correctly under it.
        assertEquals("ISO-8859-1", page.directives.getPageEncoding());
        assertTrue(text(page).contains("\u00e4"));
        write("/c/p.jspx", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a/>");
        parse("/c/p.jspx");
        assertEquals(Arrays.asList("jsp.document.prolog.encoding.configdifferent"), ids());
        // An unknown charset name is reported as unsupported.
        write("/bad.jspx", "<?xml version=\"1.0\" encoding=\"no-such-charset\"?><a/>");
        parse("/bad.jspx");
        assertEquals(Arrays.asList("jsp.directive.prolog.encoding.unsupported"), ids());
        // Written in UTF-8, since the euro sign has no ISO-8859-1 byte; with no prolog and outside
        // /c/, the text still reads back as both characters.
        write("/u.jspx", "<a>\u00e4\u20ac</a>", "UTF-8");
        assertTrue(text(parse("/u.jspx")).contains("\u00e4\u20ac"));
    }

    @Test
    public void standardPageStartingWithRootIsADocument() throws Exception
    {
        // The .jsp extension does not stop a page that starts with jsp:root from being read as a
        // document.
        write("/r.jsp", ROOT + "><jsp:text>a</jsp:text><p>${x}</p></jsp:root>");
        Page page = parse("/r.jsp");
        assertEquals(Arrays.asList(), ids());
        assertTrue(page.directives.isXMLDocument());
        // The last child of the root is the p element.
        assertEquals(2, ((Action) ((Action) page.getFirstChild()).getLastChild()).getActionType());
    }

    @Test
    public void includedDocumentPrologKeepsThePageEncoding() throws Exception
    {
        // A standard page declaring UTF-8 includes a document whose prolog also says UTF-8; the
        // encodings match, so nothing is reported.
        write("/shop/incdoc.jsp", "<%@ page pageEncoding=\"UTF-8\" %><%@ include file=\"/doc/prolog.jspx\" %>");
        write("/doc/prolog.jspx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><a/>");
        Page page = parse("/shop/incdoc.jsp");
        assertEquals(Arrays.asList(), ids());
        assertEquals("UTF-8", page.directives.getPageEncoding());
    }

    @Test
    public void templateELSeesEntitiesDecoded() throws Exception
    {
        write("/e.jspx", "<p>${a &lt; b} ${x &amp;&amp; y}</p>");
        Action p = (Action) parse("/e.jspx").getFirstChild();
        assertEquals(Arrays.asList(), ids());
        ELExpression lt = (ELExpression) p.getFirstChild();
        // The EL parser sees the "<" decoded from &lt;, while the node's source text on the next
        // line still shows the entity.
        assertEquals("(< a b)", String.valueOf(lt.node.getAst().getRoot()));
        assertEquals("${a &lt; b}", text(lt));
        // Each &amp; decodes to "&", so the pair becomes the && operator.
        assertEquals("(&& x y)", String.valueOf(((ELExpression) p.getLastChild()).node.getAst().getRoot()));
    }

    @Test
    public void referenceCutOffAtTheEndOfTextStaysText() throws Exception
    {
        // "&#" cut off by the end tag is neither an error nor decoded.
        write("/r.jspx", "<a>x &#</a>");
        Action a = (Action) parse("/r.jspx").getFirstChild();
        assertEquals(Arrays.asList(), ids());
        assertEquals("x &#", text(a.getFirstChild()));
    }
}
