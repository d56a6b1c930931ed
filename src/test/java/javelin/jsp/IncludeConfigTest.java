/*
 * Parses pages with static includes, web.xml property groups and declared encodings in a test web
 * application, then checks the node types, included-file trees, source dependencies and diagnostic
 * ids. Some tests rewrite web.xml and clear _project before parsing again.
 */
package javelin.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.TokenStream;

import java.util.Arrays;

import javelin.jsp.ast.IncludedFile;
import javelin.jsp.ast.JspNode;
import javelin.jsp.ast.Page;

import org.junit.Test;

/**
 * Static includes, the web.xml JSP configuration and page encodings.
 */
public class IncludeConfigTest extends WebAppTestSupport
{
    private static final String WEB_XML_START = "<web-app><jsp-config>";
    private static final String WEB_XML_END = "</jsp-config></web-app>";

    private static IncludedFile include(JspNode directive)
    {
        // The included file is the directive's first child.
        return (IncludedFile) directive.getChildren().get(0);
    }

    @Test
    public void includedFilesNestUnderTheirDirective() throws Exception
    {
        write("/dir/page.jsp", "a<%@ include file=\"header.jspf\" %>b<%@ include file=\"/common/f.jspf\" %>");
        write("/dir/header.jspf", "<%! int h; %><%@ include file=\"sub.jspf\" %>");
        write("/dir/sub.jspf", "<% s(); %>");
        // A nested include resolves against the file that holds it, not the page.
        write("/common/f.jspf", "<%@ include file=\"g.jspf\" %>");
        write("/common/g.jspf", "g");
        Page page = parse("/dir/page.jsp");
        assertEquals(Arrays.asList(), ids());
        // Each include directive sits at an odd index, where its IncludedFile is found.
        assertEquals("7,3,7,3", types(page));
        IncludedFile header = include((JspNode) page.getChildren().get(1));
        assertEquals("/dir/header.jspf", header._includeInfo.getFile().getDisplayPath());
        assertEquals("4,3", types(header));
        assertEquals("6", types(include((JspNode) header.getChildren().get(1))));
        assertEquals("7", types(include(include((JspNode) page.getChildren().get(3)).getFirstChild())));
        // Dependencies follow the order the includes are met, depth first: header.jspf and its
        // sub.jspf come before f.jspf and its g.jspf.
        assertEquals(Arrays.asList("/dir/header.jspf", "/dir/sub.jspf", "/common/f.jspf", "/common/g.jspf"),
                     Arrays.asList(page.directives.getSourceDependencies()));
    }

    @Test
    public void includedFileKeepsItsOwnSyntax() throws Exception
    {
        write("/page.jsp", "<%@ include file=\"frag.jspx\" %>");
        write("/frag.jspx", "<p><jsp:text>t</jsp:text></p>");
        // frag.jspx is read in XML syntax even though a standard-syntax page includes it.
        assertEquals("2", types(include(parse("/page.jsp").getFirstChild())));
        write("/doc.jspx", "<a xmlns:jsp=\"http://java.sun.com/JSP/Page\"><jsp:directive.include file=\"std.jspf\"/></a>");
        write("/std.jspf", "<% int a; %><p>x</p>");
        Page page = parse("/doc.jspx");
        // Likewise std.jspf keeps the standard syntax inside an XML document.
        assertEquals("6,7", types(include((JspNode) page.getFirstChild().getChildren().get(0))));
    }

    @Test
    public void includeMistakesAreReported() throws Exception
    {
        // Five includes give five errors: a missing file, a page including itself, a.jspf and
        // b.jspf including each other, a .jsp file, and a file with an unknown directive.
        write("/p.jsp", "<%@ include file=\"none.jspf\" %><%@ include file=\"p.jsp\" %><%@ include file=\"a.jspf\" %>"
            + "<%@ include file=\"x.jsp\" %><%@ include file=\"bad.jspf\" %>");
        write("/a.jspf", "<%@ include file=\"b.jspf\" %>");
        write("/b.jspf", "<%@ include file=\"a.jspf\" %>");
        write("/x.jsp", "x");
        write("/bad.jspf", "ok\n<%@ nosuch %>");
        Page page = parse("/p.jsp");
        assertEquals(Arrays.asList("jsp.directive.include.file-not-found", "jsp.directive.include.cycle",
            "jsp.directive.include.errorinfile", "jsp.directive.include.file-jsp", "jsp.directive.include.errorinfile"), ids());
        _analyzer.analyze();
        // Analyzing again adds no diagnostics to the page.
        assertEquals(5, ids().size());
        IncludedFile bad = include((JspNode) page.getChildren().get(4));
        // The page has only errorinfile; the detailed error sits in the included file's own token
        // stream.
        assertEquals(Arrays.asList("jsp.directive.unknown"), ids((TokenStream) bad._includeInfo.getTokenStream()));
        IncludedFile b = include((JspNode) include((JspNode) page.getChildren().get(2)).getChildren().get(0));
        // The cycle is reported in b.jspf, at its include of a.jspf.
        assertEquals(Arrays.asList("jsp.directive.include.cycle"), ids((TokenStream) b._includeInfo.getTokenStream()));
    }

    @Test
    public void propertyGroupsApplyToMatchingPages() throws Exception
    {
        write("/WEB-INF/web.xml", WEB_XML_START
            + "<jsp-property-group><url-pattern>*.jsp</url-pattern><el-ignored>true</el-ignored>"
            + "<include-prelude>/pre.jspf</include-prelude><include-coda>/coda.jspf</include-coda></jsp-property-group>"
            + "<jsp-property-group><url-pattern>/s/*</url-pattern><scripting-invalid>true</scripting-invalid>"
            + "<page-encoding>UTF-8</page-encoding></jsp-property-group>"
            + "<jsp-property-group><url-pattern>/plain.html</url-pattern><include-prelude>/pre.jspf</include-prelude>"
            + "</jsp-property-group>" + WEB_XML_END);
        write("/pre.jspf", "pre");
        write("/coda.jspf", "coda");
        write("/e.jsp", "${x}");
        Page page = parse("/e.jsp");
        // e.jsp gets the prelude and coda around its body, and ${x} stays text.
        assertEquals("11,7,11", types(page));
        assertEquals(Arrays.asList(), ids());
        write("/s/a.jsp", "<% x(); %><%@ page pageEncoding=\"ISO-8859-1\" %>");
        parse("/s/a.jsp");
        assertEquals(Arrays.asList("jsp.config.scripting-invalid", "jsp.directive.page.encoding.different"), ids());
        write("/plain.html", "<p>${x}</p>");
        // The exact-path group gives a prelude but no el-ignored and no coda, so the types differ
        // from e.jsp's.
        assertEquals("11,7,10,7", types(parse("/plain.html")));
        assertEquals(Arrays.asList(), ids());
    }

    @Test
    public void codasFollowThePageBodyThatClosesThePreludesAction() throws Exception
    {
        write("/WEB-INF/web.xml", WEB_XML_START + "<jsp-property-group><url-pattern>*.jsp</url-pattern>"
            + "<include-prelude>/pre.jspf</include-prelude><include-coda>/coda.jspf</include-coda>"
            + "</jsp-property-group>" + WEB_XML_END);
        write("/pre.jspf", "<jsp:body>");
        write("/p.jsp", "x</jsp:body>");
        write("/coda.jspf", "<jsp:body>");
        Page page = parse("/p.jsp");
        // The page's text ends up inside the jsp:body that the prelude opened.
        assertEquals("7", types(include(page).getFirstChild()));
        // The coda's action is still open when the page ends.
        assertEquals(Arrays.asList("jsp.directive.implicit.include.errorinfile"), ids());
    }

    @Test
    public void isXmlGroupMakesItsPagesDocumentsByPathPrefix() throws Exception
    {
        write("/WEB-INF/web.xml", WEB_XML_START + "<jsp-property-group><url-pattern>/dir/*</url-pattern>"
            + "<is-xml>true</is-xml></jsp-property-group>" + WEB_XML_END);
        write("/dir/a.jsp", "<a/>");
        write("/dirX/a.jsp", "<a/>");
        assertTrue(parse("/dir/a.jsp").directives.isXMLDocument());
        assertFalse(parse("/dirX/a.jsp").directives.isXMLDocument());
    }

    @Test
    public void pagesKeepTheirCharactersInTheirEncoding() throws Exception
    {
        write("/u.jsp", "<%@ page pageEncoding=\"UTF-8\" %>\u00e4\u20ac", "UTF-8");
        Page page = parse("/u.jsp");
        // The directive makes the UTF-8 bytes read back as the same two characters.
        assertEquals("\u00e4\u20ac", text(page.getLastChild()));
        write("/WEB-INF/web.xml", WEB_XML_START + "<jsp-property-group><url-pattern>/c/*</url-pattern>"
            + "<page-encoding>UTF-8</page-encoding></jsp-property-group>" + WEB_XML_END);
        write("/c/u.jsp", "\u00e4\u20ac", "UTF-8");
        // Cleared so the rewritten web.xml is read before the next parse.
        _project = null;
        assertEquals("\u00e4\u20ac", text(parse("/c/u.jsp").getLastChild()));
    }

    @Test
    public void declaredEncodingIsReadFromDirectivesOutsideComments() throws Exception
    {
        // "100%" in info must not end the directive early. The directive inside the JSP comment in
        // c.jsp must not apply. The tag file declares its encoding with a tag directive.
        write("/i.jsp", "<%@ page info=\"100%\" pageEncoding=\"UTF-8\" %>\u00e4", "UTF-8");
        write("/c.jsp", "<%-- <%@ page pageEncoding=\"UTF-16\" %> --%>\u00e4");
        write("/WEB-INF/tags/t.tag", "<%@ tag pageEncoding=\"UTF-8\" %>\u00e4", "UTF-8");
        for (String path : new String[] { "/i.jsp", "/c.jsp", "/WEB-INF/tags/t.tag" })
            assertEquals(path, "\u00e4", text(parse(path).getLastChild()));
    }

    @Test
    public void includedFileConfigurationDoesNotMakeThePageStandard() throws Exception
    {
        // *.jspf is-xml false applies to the prelude only. r.jsp stays an XML document, so its
        // jsp:output raises nothing.
        write("/WEB-INF/web.xml", WEB_XML_START + "<jsp-property-group><url-pattern>*.jspf</url-pattern>"
            + "<is-xml>false</is-xml></jsp-property-group><jsp-property-group><url-pattern>/y/*</url-pattern>"
            + "<include-prelude>/y/p.jspf</include-prelude></jsp-property-group>" + WEB_XML_END);
        write("/y/p.jspf", "");
        write("/y/r.jsp", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">"
            + "<jsp:output omit-xml-declaration=\"true\"/></jsp:root>");
        parse("/y/r.jsp");
        assertEquals(Arrays.asList(), ids());
    }
}
