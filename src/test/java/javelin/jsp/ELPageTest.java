/*
 * Writes small pages and TLDs into a test web application through WebAppTestSupport, parses them,
 * and checks the diagnostic ids, node types and EL trees. The trees are compared in a prefix form,
 * so operator precedence and errors can be seen directly.
 */
package javelin.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.tools.ToolProvider;

import javelin.jsp.ast.Action;
import javelin.jsp.ast.ELExpression;
import javelin.jsp.ast.JspNode;
import javelin.jsp.ast.Page;

import org.junit.Test;

/**
 * EL in template text and attribute values, and EL functions.
 */
public class ELPageTest extends WebAppTestSupport
{
    private static String tree(JspNode node)
    {
        // String.valueOf gives "null" rather than failing when the expression has no tree.
        return String.valueOf(((ELExpression) node).node.getAst().getRoot());
    }

    @Test
    public void templateExpressionsBecomeTrees() throws Exception
    {
        write("/a.jsp", "<b>${a + b * 2 > 3 ? 'x' : \"y\"}</b>");
        Page page = parse("/a.jsp");
        assertEquals(Arrays.asList(), ids());
        assertEquals("7,10,7", types(page));
        // Precedence shows in the nesting: * binds tighter than +, + tighter than >, and > tighter
        // than ?:.
        assertEquals("(? (> (+ a (* b 2)) 3) 'x' \"y\")", tree((JspNode) page.getChildren().get(1)));
    }

    @Test
    public void attributeValuesMayHoldExpressions() throws Exception
    {
        write("/b.jsp", "<jsp:include page=\"${base}/a.jsp\"/><jsp:useBean id=\"${x}\" class=\"java.util.Date\"/>"
            + "<jsp:useBean id=\"\\${x}\" class=\"java.util.Date\"/>");
        Page page = parse("/b.jsp");
        // include's page accepts EL, but useBean's id does not. The third action writes \${x},
        // which is not an expression, so it reports nothing.
        assertEquals(Arrays.asList("jsp.action.attr.no-request-time"), ids());
        assertEquals("id", at("jsp.action.attr.no-request-time"));
        assertTrue(((Action) page.getFirstChild()).getTag().attrs.isELExpr);
        // The first action's attrs is its page attribute; the last action's first attribute is the
        // escaped id.
        assertFalse(((Action) page.getLastChild()).getTag().attrs.isELExpr);
    }

    @Test
    public void functionsAreCheckedAgainstTheirClass() throws Exception
    {
        write("/WEB-INF/fn.tld", "<taglib><tlib-version>1.0</tlib-version><short-name>f</short-name><uri>/fn</uri>"
            + "<function><name>upper</name><function-class>demo.Fn</function-class>"
            + "<function-signature>java.lang.String upper(java.lang.String)</function-signature></function></taglib>");
        write("/f.jsp", "<%@ taglib prefix=\"f\" uri=\"/fn\" %>${f:upper(name)}");
        parse("/f.jsp");
        // The function's class does not exist yet, so the taglib use is reported.
        assertEquals(Arrays.asList("jsp.directive.taglib.missing-class"), ids());
        write("/src/demo/Fn.java", "package demo; public class Fn { public static String upper(String s) { return s; } }");
        File classes = new File(_folder.getRoot(), "WEB-INF/classes");
        classes.mkdirs();
        // The compiler returns 0 on success, and the class lands in WEB-INF/classes.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
            new File(_folder.getRoot(), "src/demo/Fn.java").getPath()));
        // Cleared so the reparse sees the compiled class, as the empty id list then checks.
        _project = null;
        parse("/f.jsp");
        assertEquals(Arrays.asList(), ids());
    }

    @Test
    public void ignoredExpressionsStayText() throws Exception
    {
        write("/i.jsp", "<%@ page isELIgnored=\"true\" %>${x}");
        Page page = parse("/i.jsp");
        // With isELIgnored the ${x} stays in the text unchanged.
        assertEquals("3,7", types(page));
        assertEquals("${x}", text(page.getLastChild()));
    }

    @Test
    public void badExpressionIsReportedAndTheParseGoesOn() throws Exception
    {
        write("/s.jsp", "${a +} <b>${ok}</b>");
        Page page = parse("/s.jsp");
        assertEquals(Arrays.asList("jsp.el.syntax"), ids());
        // The bad expression still gets a node, without a tree, and the parse goes on to the later
        // ${ok}.
        assertEquals("10,7,10,7", types(page));
        assertNull(((ELExpression) page.getFirstChild()).node.getAst().getRoot());
        assertEquals("(ok)", "(" + tree((JspNode) page.getChildren().get(2)) + ")");
    }
}
