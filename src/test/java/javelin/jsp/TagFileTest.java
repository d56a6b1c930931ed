/*
 * Parses tag files and checks the tag info built from their tag, attribute and variable
 * directives. It then checks that pages and TLDs using the tag see that same info. The info helper
 * parses a path and reads the info from the parsed directives. Where a page uses the tag, the
 * tests parse the tag file first. Diagnostics are compared in order for faulty directives, a tag
 * file in the wrong place, and tag-file directives placed in a plain page.
 */
package javelin.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagInfoEx;

import java.util.Arrays;
import java.util.Hashtable;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

import javelin.jsp.ast.Action;
import javelin.jsp.ast.Page;

import org.junit.Test;

/**
 * Tag files build their tag's info, which pages using the tag then see.
 */
public class TagFileTest extends WebAppTestSupport
{
    /**
     * HELLO is scriptless and collects dynamic attributes into rest. It requires who and exports
     * greeting at the tag's end. The page test relies on the scriptless body to reject its
     * scriptlet.
     */
    private static final String HELLO = "<%@ tag body-content=\"scriptless\" dynamic-attributes=\"rest\" %>"
        + "<%@ attribute name=\"who\" required=\"true\" %><%@ variable name-given=\"greeting\" scope=\"AT_END\" %>Hi ${who}";

    /**
     * Parses the path on each call, so repeated calls parse the file afresh.
     */
    private ITagInfoEx info(String path) throws Exception
    {
        Page page = parse(path);
        return page.directives.getTagFileInfo().getTagInfoEx();
    }

    @Test
    public void tagFileDirectivesBuildTheTagInfo() throws Exception
    {
        write("/WEB-INF/tags/hello.tag", HELLO);
        ITagInfoEx info = info("/WEB-INF/tags/hello.tag");
        assertEquals(Arrays.asList(), ids());
        assertEquals("scriptless", info.getBodyContent());
        assertTrue(info.hasDynamicAttributes());
        assertTrue(info.getAttributeEx("who").isRequired());
        // An empty TagData is enough here because greeting is name-given rather than named from an
        // attribute.
        VariableInfo[] vars = info.getTagExtraInfo().getVariableInfo(new TagData(new Hashtable()));
        assertEquals("greeting", vars[0].getVarName());
        assertEquals(VariableInfo.AT_END, vars[0].getScope());
        // Parsing the same tag file a second time must not add the attribute or the variable
        // again, so the counts stay at one each.
        info = info("/WEB-INF/tags/hello.tag");
        assertEquals(1, info.getAttributesEx().length);
        assertEquals(1, info.getTagVariableInfos().length);
    }

    @Test
    public void pagesSeeTheParsedTagFile() throws Exception
    {
        write("/WEB-INF/tags/hello.tag", HELLO);
        info("/WEB-INF/tags/hello.tag");
        // The first use is self-closing and passes. The second has a scriptlet body, which the
        // scriptless tag rejects, giving the only diagnostic.
        write("/p.jsp", "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %><t:hello who=\"me\"/>"
            + "<t:hello who=\"me\"><% x(); %></t:hello>");
        Page page = parse("/p.jsp");
        assertEquals(Arrays.asList("jsp.action.body-not-scriptless"), ids());
        // The page's action carries the info parsed from the tag file, required who included, and
        // the tag file is the page's one source dependency.
        assertTrue(((Action) page.getChildren().get(1)).getTag().info.getAttributeEx("who").isRequired());
        assertEquals(Arrays.asList("/WEB-INF/tags/hello.tag"), Arrays.asList(page.directives.getSourceDependencies()));
    }

    @Test
    public void tldThatDeclaresTheTagFileSeesItsParsedInfo() throws Exception
    {
        // The TLD exposes box.tag as boxed. Since box.tag declares title with rtexprvalue false,
        // the ${x} value on the page is reported.
        write("/WEB-INF/s.tld", "<taglib><tlib-version>1.0</tlib-version><short-name>s</short-name><uri>urn:s</uri>"
            + "<tag-file><name>boxed</name><path>/WEB-INF/tags/box.tag</path></tag-file></taglib>");
        write("/WEB-INF/tags/box.tag", "<%@ attribute name=\"title\" rtexprvalue=\"false\" %>");
        info("/WEB-INF/tags/box.tag");
        write("/p.jsp", "<%@ taglib prefix=\"s\" uri=\"urn:s\" %><s:boxed title=\"${x}\"/>");
        parse("/p.jsp");
        assertEquals(Arrays.asList("jsp.action.attr.no-request-time"), ids());
    }

    @Test
    public void directivesAreChecked() throws Exception
    {
        // Fourteen directives yield twelve ids, in source order, so not every directive is faulty.
        // A display-name given twice uses the page repeat id, and a page directive inside a tag
        // file is illegal.
        write("/WEB-INF/tags/bad.tag", "<%@ attribute required=\"true\" %><%@ attribute name=\"f\" fragment=\"true\" type=\"X\" %>"
            + "<%@ attribute name=\"n\" type=\"int\" %><%@ attribute name=\"a\" %><%@ attribute name=\"a\" %>"
            + "<%@ variable scope=\"AT_END\" %><%@ variable name-given=\"v\" name-from-attribute=\"a\" %>"
            + "<%@ variable name-given=\"w\" alias=\"x\" %><%@ variable name-given=\"a\" %>"
            + "<%@ variable name-given=\"v\" %><%@ variable name-given=\"v\" %>"
            + "<%@ tag body-content=\"JSP\" %><%@ tag display-name=\"a\" display-name=\"b\" %><%@ page info=\"x\" %>");
        info("/WEB-INF/tags/bad.tag");
        assertEquals(Arrays.asList("jsp.directive.attr.missing", "jsp.directive.attribute.fragment-type-specified",
            "jsp.directive.attribute.type-primitive", "jsp.directive.attr.duplicate", "jsp.directive.variable.name-unspecified",
            "jsp.directive.variable.name-both-specified", "jsp.directive.variable.alias-no-nameAttribute-specified",
            "jsp.directive.variable.name-given-duplicate-specified", "jsp.directive.variable.already-specified",
            "jsp.directive.tag.invalid.body-content", "jsp.directive.page.attr.repeat", "jsp.directive.page.illegal"), ids());
        // A .tag file directly under /WEB-INF, outside a tags directory, is reported for its
        // location.
        write("/WEB-INF/x.tag", "<%@ tag body-content=\"empty\" %>");
        parse("/WEB-INF/x.tag");
        assertEquals(Arrays.asList("jsp.tag-file.illegal-location"), ids());
        // In a .jsp page each directive that only tag files may use is reported as illegal.
        write("/p.jsp", "<%@ tag %><%@ attribute name=\"a\" %><%@ variable name-given=\"v\" %>");
        parse("/p.jsp");
        assertEquals(Arrays.asList("jsp.directive.tag.illegal", "jsp.directive.attribute.illegal",
            "jsp.directive.variable.illegal"), ids());
    }

    @Test
    public void attributeDirectiveDefaultsAndFragmentRules() throws Exception
    {
        // A fragment attribute defaults to the JspFragment type and is reported when it sets
        // rtexprvalue, even to true. A plain attribute accepts request-time values by default.
        write("/WEB-INF/tags/d.tag", "<%@ attribute name=\"a\" %><%@ attribute name=\"f\" fragment=\"true\" %>"
            + "<%@ attribute name=\"g\" fragment=\"true\" rtexprvalue=\"true\" %>");
        ITagInfoEx info = info("/WEB-INF/tags/d.tag");
        assertEquals(Arrays.asList("jsp.directive.attribute.fragment-rtexpr-specified"), ids());
        assertTrue(info.getAttributeEx("a").canBeRequestTime());
        assertEquals("javax.servlet.jsp.tagext.JspFragment", info.getAttributeEx("f").getTypeName());
    }

    @Test
    public void xmlTagFileGivesTheSameInfo() throws Exception
    {
        // The XML form uses jsp:directive elements inside jsp:root. The library feature then lists
        // hi under the /WEB-INF/tags directory with the same empty body content.
        write("/WEB-INF/tags/hi.tagx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">"
            + "<jsp:directive.tag body-content=\"empty\"/><jsp:directive.attribute name=\"who\" required=\"true\"/>"
            + "Hi</jsp:root>");
        ITagInfoEx info = info("/WEB-INF/tags/hi.tagx");
        assertEquals(Arrays.asList(), ids());
        assertEquals("empty", info.getBodyContent());
        assertTrue(info.getAttributeEx("who").isRequired());
        ITagLibraryFeature feature = (ITagLibraryFeature) _project.getFeature(ITagLibraryFeature.class);
        assertEquals("empty", feature.getTagLibraryInfo("/WEB-INF/tags", "t", 1).getTagEx("hi").getBodyContent());
    }
}
