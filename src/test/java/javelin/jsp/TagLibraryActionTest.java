/*
 * Parses pages against a demo tag library and checks four things: how actions get their tag info,
 * what is reported when actions break their library's rules, how jsp:attribute children attach to
 * their parent, and how taglib directives are checked. It also checks that libraries are found
 * through web.xml mappings and jar files. Before each test, library writes demo.tld, whose four
 * tags differ in body content; tag and attr build its XML.
 */
package javelin.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javelin.jsp.ast.Action;
import javelin.jsp.ast.Page;
import javelin.jsp.tag.TagNode;

import org.junit.Before;
import org.junit.Test;

/**
 * Custom and standard actions of a page against their tag libraries.
 */
public class TagLibraryActionTest extends WebAppTestSupport
{
    /**
     * The tag class is demo plus the name. attrs is appended as is, so callers pass attr output or
     * an empty string.
     */
    private static String tag(String name, String body, String attrs)
    {
        return "<tag><name>" + name + "</name><tag-class>demo." + name + "</tag-class><body-content>" + body
            + "</body-content>" + attrs + "</tag>";
    }

    /**
     * rtexprvalue is the boolean printed as true or false.
     */
    private static String attr(String name, boolean rtexpr)
    {
        return "<attribute><name>" + name + "</name><rtexprvalue>" + rtexpr + "</rtexprvalue></attribute>";
    }

    @Before
    public void library() throws Exception
    {
        // box has a JSP body and takes title, which allows request-time values, and fixed, which
        // is literal only. line is empty, clean is scriptless and raw is tagdependent.
        write("/WEB-INF/tlds/demo.tld", "<taglib><tlib-version>1.0</tlib-version><short-name>d</short-name>"
            + "<uri>http://example.org/demo</uri>" + tag("box", "JSP", attr("title", true) + attr("fixed", false))
            + tag("line", "empty", "") + tag("clean", "scriptless", "") + tag("raw", "tagdependent", "") + "</taglib>");
    }

    @Test
    public void customActionsGetTheirTagInfo() throws Exception
    {
        // The nested d:line is box's last child, and prefix d ends up in the page's taglib map.
        write("/a.jsp", "<%@ taglib prefix=\"d\" uri=\"http://example.org/demo\" %><d:box title=\"t\">x<d:line/></d:box>");
        Page page = parse("/a.jsp");
        assertEquals(Arrays.asList(), ids());
        Action box = (Action) page.getLastChild();
        assertEquals("box", box.getTag().info.getTagName());
        assertEquals("http://example.org/demo", box.getTag().info.getTagLibraryEx().getURI());
        assertEquals("line", ((Action) box.getLastChild()).getTag().info.getTagName());
        assertTrue(page.taglibs.containsKey("d"));
    }

    @Test
    public void actionsAreCheckedAgainstTheirInfo() throws Exception
    {
        // Expected ids in order: d:nosuch is unknown; crossing d:box and d:line gives one start
        // and one end mismatch; text in the empty line is reported; a scriptlet in the scriptless
        // clean is reported; fixed cannot take ${a}. title with ${b} is allowed, and nothing
        // inside raw is reported.
        write("/b.jsp", "<%@ taglib prefix=\"d\" uri=\"http://example.org/demo\" %><d:nosuch/>"
            + "<d:box><d:line></d:box></d:line><d:line>x</d:line><d:clean><% x(); %></d:clean>"
            + "<d:raw><d:line/><% y(); %></d:raw><d:box fixed=\"${a}\" title=\"${b}\"/>");
        Page page = parse("/b.jsp");
        assertEquals(Arrays.asList("jsp.action.tag.unknown", "jsp.action.start.unmatched", "jsp.action.end.unmatched",
            "jsp.action.body-not-empty", "jsp.action.body-not-scriptless", "jsp.action.attr.no-request-time"),
            ids());
        assertEquals("d:line", at("jsp.action.start.unmatched"));
        // d:raw's tagdependent body, tags and scriptlet included, yields a single child node of
        // type 7.
        Action raw = (Action) page.getChildren().get(6);
        assertEquals("7", types(raw));
    }

    @Test
    public void namedAttributesJoinTheirParent() throws Exception
    {
        // Five cases. jsp:attribute supplies title. Giving title both ways is a duplicate. The
        // e:title prefix does not match. A <%= %> body for fixed is a request-time value.
        // jsp:element takes the prefixed x:y freely.
        write("/c.jsp", "<%@ taglib prefix=\"d\" uri=\"http://example.org/demo\" %>"
            + "<d:box><jsp:attribute name=\"title\">T</jsp:attribute><jsp:body>b</jsp:body></d:box>"
            + "<d:box title=\"x\"><jsp:attribute name=\"title\">T</jsp:attribute></d:box>"
            + "<d:box><jsp:attribute name=\"e:title\">T</jsp:attribute></d:box>"
            + "<d:box><jsp:attribute name=\"fixed\"><%= 1 %></jsp:attribute></d:box>"
            + "<jsp:element name=\"h1\"><jsp:attribute name=\"x:y\">v</jsp:attribute></jsp:element>");
        Page page = parse("/c.jsp");
        assertEquals(Arrays.asList("jsp.action.attr.duplicate", "jsp.action.attr.prefix-mismatch",
            "jsp.action.attr.no-request-time"), ids());
        // The page's directives record two element attributes in all.
        Map attributes = page.directives.getElementAttributes();
        assertEquals(2, attributes.size());
        // The title given by jsp:attribute is the parent's first attribute, with the body text T
        // as its value.
        TagNode.Attribute title = ((Action) page.getChildren().get(1)).getTag().attrs;
        assertEquals("title", title.nameString);
        assertEquals("T", title.valueString);
        // For jsp:element, x:y is second in the attribute list, after the element's own name
        // attribute.
        TagNode.Attribute qualified = ((Action) page.getLastChild()).getTag().attrs.next;
        assertEquals("x:y", qualified.nameString);
        assertEquals(11, ((Action) page.getLastChild()).getActionType());
    }

    @Test
    public void taglibDirectivesAreChecked() throws Exception
    {
        write("/WEB-INF/tags/t.tag", "t");
        // Eight directives give nine ids in order; the c directive with a bad tagdir accounts for
        // two of them.
        write("/d.jsp", "<%@ taglib prefix=\"a\" %><%@ taglib prefix=\"b\" uri=\"http://example.org/demo\" tagdir=\"/WEB-INF/tags\" %>"
            + "<%@ taglib prefix=\"\" uri=\"http://example.org/demo\" %><%@ taglib prefix=\"jsp\" uri=\"http://example.org/demo\" %>"
            + "<%@ taglib prefix=\"c\" tagdir=\"/WEB-INF/nosuch\" %><%@ taglib prefix=\"e\" uri=\"http://example.org/demo\" x=\"1\" %>"
            + "<%@ taglib prefix=\"f\" prefix=\"g\" uri=\"http://example.org/demo\" %><%@ taglib prefix=\"h\" uri=\"http://no.such/lib\" %>");
        Page page = parse("/d.jsp");
        assertEquals(Arrays.asList("jsp.directive.taglib.missing-uri", "jsp.directive.taglib.uri-tagdir-specified",
            "jsp.directive.taglib.empty-prefix", "jsp.directive.taglib.invalid-prefix", "jsp.directive.taglib.invalid-tagdir",
            "jsp.directive.taglib.missing-uri", "jsp.directive.attr.unknown", "jsp.directive.attr.repeat",
            "jsp.directive.taglib.not-found"), ids());
        // Despite an unknown attribute and a repeated prefix, e is registered, and g, the later of
        // the two prefixes, is registered too.
        assertTrue(page.taglibs.containsKey("e") && page.taglibs.containsKey("g"));
    }

    @Test
    public void webXmlMappingWinsAndJarLibrariesServePages() throws Exception
    {
        // web.xml maps the demo uri to other.tld, so d:other resolves under that uri even though
        // demo.tld also declares it.
        write("/WEB-INF/web.xml", "<web-app><taglib><taglib-uri>http://example.org/demo</taglib-uri>"
            + "<taglib-location>/WEB-INF/other.tld</taglib-location></taglib></web-app>");
        write("/WEB-INF/other.tld", "<taglib><tlib-version>1.0</tlib-version><short-name>o</short-name>"
            + "<uri>urn:other</uri>" + tag("other", "empty", "") + "</taglib>");
        // The jar goes straight into the web root under WEB-INF/lib. Its META-INF TLD declares
        // urn:jar, which the page uses with no web.xml entry.
        File jar = new File(_folder.getRoot(), "WEB-INF/lib/j.jar");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("META-INF/j.tld"));
            out.write(("<taglib><tlib-version>1.0</tlib-version><short-name>j</short-name><uri>urn:jar</uri>"
                + tag("jarred", "empty", "") + "</taglib>").getBytes("UTF-8"));
        }
        write("/p.jsp", "<%@ taglib prefix=\"d\" uri=\"http://example.org/demo\" %>"
            + "<%@ taglib prefix=\"j\" uri=\"urn:jar\" %><d:other/><j:jarred/>");
        parse("/p.jsp");
        assertEquals(Arrays.asList(), ids());
    }
}
