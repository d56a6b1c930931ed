/*
 * Loads the jsp-property-group elements of a web.xml once, in the constructor, storing one
 * PropertySet per group in document order. findPropertySet merges every group whose url-pattern
 * matches a path into a new PropertySet, which a caller such as JspAnalyzer.getEncoder consults
 * for is-xml. The stored groups are filled only during construction, and each lookup builds a
 * fresh result.
 */
package javelin.jsp;

import com.bea.compiler.jsp.IJspConfigFeature;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The JSP configuration of a web application: the jsp-property-group entries of its web.xml.
 */
public class JspConfigFeature implements IJspConfigFeature
{
    private final List<PropertySet> _groups = new ArrayList<PropertySet>();

    /**
     * A missing or unreadable web.xml gives no property groups.
     */
    public JspConfigFeature(File webXml)
    {
        // A missing path or a directory gives an empty configuration rather than an error.
        if (!webXml.isFile())
            return;
        Document doc;
        try {
            doc = parseXml(webXml);
        } catch (Exception e) {
            // Any failure while parsing, including malformed XML, is swallowed and leaves no
            // groups.
            return;
        }
        // getElementsByTagName matches the tag name at any depth, so groups are found wherever
        // they are nested.
        NodeList groups = doc.getElementsByTagName("jsp-property-group");
        for (int i = 0; i < groups.getLength(); i++) {
            PropertySet set = new PropertySet();
            for (Node n = groups.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                // Only direct child elements count; text, comments and whitespace between them are
                // skipped, and deeper descendants are not examined.
                if (!(n instanceof Element))
                    continue;
                String name = n.getNodeName();
                // getTextContent joins all descendant text, and trimming lets "  true \n" still
                // parse as true.
                String value = n.getTextContent().trim();
                // Repeated url-pattern, include-prelude and include-coda entries add to their
                // lists, while a repeated single-valued setting keeps the last value.
                // Boolean.valueOf gives true only for "true" in any letter case. Unknown elements
                // are ignored.
                if (name.equals("url-pattern"))
                    set._patterns.add(value);
                else if (name.equals("el-ignored"))
                    set._ignoreEL = Boolean.valueOf(value);
                else if (name.equals("scripting-invalid"))
                    set._scriptingInvalid = Boolean.valueOf(value);
                else if (name.equals("is-xml"))
                    set._isXml = Boolean.valueOf(value);
                else if (name.equals("page-encoding"))
                    set._pageEncoding = value;
                else if (name.equals("include-prelude"))
                    set._preludes.add(value);
                else if (name.equals("include-coda"))
                    set._codas.add(value);
            }
            // A group with no url-pattern is still stored but can never match.
            _groups.add(set);
        }
    }

    /**
     * Parses without fetching any DTD the document names.
     */
    static Document parseXml(File file) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // setFeature throws for a parser implementation that does not support this feature name;
        // the constructor's catch turns that into an empty configuration.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(file);
    }

    /**
     * The settings of every group whose url-pattern matches the path: a setting from the first
     * group that has it, and the preludes and codas of all groups in order. Null when no group
     * matches.
     */
    public IJspConfigPropertySet findPropertySet(String path)
    {
        // A null path matches nothing.
        if (path == null)
            return null;
        PropertySet result = null;
        for (PropertySet group : _groups) {
            if (!group.matches(path))
                continue;
            // Created lazily, so a path that matches no group returns null rather than an empty
            // set.
            if (result == null)
                result = new PropertySet();
            // The first group that sets a value wins, and a null in an earlier group does not
            // block a later one. For example, A (el-ignored true) followed by B (el-ignored false,
            // is-xml true) gives el-ignored true and is-xml true.
            if (result._ignoreEL == null)
                result._ignoreEL = group._ignoreEL;
            if (result._scriptingInvalid == null)
                result._scriptingInvalid = group._scriptingInvalid;
            if (result._isXml == null)
                result._isXml = group._isXml;
            if (result._pageEncoding == null)
                result._pageEncoding = group._pageEncoding;
            // Preludes and codas accumulate in group order, so A's [p1] and B's [p2] give [p1,
            // p2].
            result._preludes.addAll(group._preludes);
            result._codas.addAll(group._codas);
        }
        return result;
    }

    public boolean isJspFile(String path)
    {
        // Paths ending in .jsp or .jspx always count; any other path counts only when some group
        // matches, e.g. "/x.html" under a "*.html" group. endsWith runs first, so the path must be
        // non-null.
        return path.endsWith(".jsp") || path.endsWith(".jspx") || findPropertySet(path) != null;
    }

    private static class PropertySet implements IJspConfigPropertySet
    {
        final List<String> _patterns = new ArrayList<String>();
        /**
         * Null means the group leaves the setting unset, so findPropertySet can take it from a
         * later group.
         */
        Boolean _ignoreEL;
        Boolean _scriptingInvalid;
        Boolean _isXml;
        String _pageEncoding;
        final List<String> _preludes = new ArrayList<String>();
        final List<String> _codas = new ArrayList<String>();

        /**
         * Servlet url-pattern matching: exact, "/dir/*" or "*.ext".
         */
        boolean matches(String path)
        {
            for (String pattern : _patterns) {
                if (pattern.equals(path))
                    return true;
                // The suffix keeps its dot: "*.jsp" tests endsWith(".jsp"), so "/x.jspx" does not
                // match.
                if (pattern.startsWith("*.") && path.endsWith(pattern.substring(1)))
                    return true;
                if (pattern.endsWith("/*")) {
                    String dir = pattern.substring(0, pattern.length() - 2);
                    if (path.equals(dir) || path.startsWith(dir + "/"))
                        return true;
                }
            }
            return false;
        }

        public Boolean getIgnoreEL()
        {
            return _ignoreEL;
        }

        public Boolean getScriptingInvalid()
        {
            return _scriptingInvalid;
        }

        public String getPageEncoding()
        {
            return _pageEncoding;
        }

        public List getPreludes()
        {
            // The list itself is returned, so a caller that changes it changes this set.
            return _preludes;
        }

        public List getCodas()
        {
            return _codas;
        }

        public Boolean getIsXml()
        {
            return _isXml;
        }
    }
}
