/*
 * Builds a JSP tag library description either from a TLD parsed with a namespace-aware DOM parser
 * or from the .tag and .tagx files of one directory. Nothing in the TLD makes reading stop: each
 * error is stored as a message id plus its arguments, and validate later reports all of them as
 * errors at a token. Tags are kept by name in insertion order, and tag files are also kept in a
 * second map under the same names. add keeps the first tag of a name, while merge may replace a
 * tag file of the same URI. forPrefix makes shallow clones, so the views share every collection.
 */
package javelin.jsp.tag;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagFileInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagLibInfoEx;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import javelin.jsp.JspTagLibraryFeature;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A tag library read from a TLD (JSP 1.1 to 2.0 element names, any namespace) or made from a
 * tag directory. What is wrong in the TLD is kept and reported by validate.
 */
public class TagLibInfoEx extends TagLibraryInfo implements ITagLibInfoEx, Cloneable
{
    /**
     * Matches a dotted Java type with any number of bracket pairs, such as "java.lang.String" or
     * "int [ ] [ ]".
     */
    private static final String TYPE = "[\\w$.]+(\\s*\\[\\s*\\])*";

    /**
     * "ReturnType name(Type, ...)" with the types written out, as a function-signature must be.
     */
    private static final Pattern s_signature
        = Pattern.compile("\\s*" + TYPE + "\\s+[\\w$]+\\s*\\(\\s*(" + TYPE + "(\\s*,\\s*" + TYPE + ")*)?\\s*\\)\\s*");

    // Shared by the per-prefix views, so a merged tag file shows in all of them.
    private Map<String, ITagInfoEx> _tags = new LinkedHashMap<String, ITagInfoEx>();
    /**
     * Holds only the tag-file tags, under the same keys they have in _tags.
     */
    private Map<String, TagFileTagInfo> _tagFiles = new LinkedHashMap<String, TagFileTagInfo>();
    private Set<IFile> _dependencies = new HashSet<IFile>();
    /**
     * Each entry is a message id followed by its arguments, as validate expects.
     */
    private List<String[]> _problems = new ArrayList<String[]>();
    private String _displayName;
    private String _smallIcon;
    private String _largeIcon;
    private String _validator;
    /**
     * A repeated param-name keeps its first position and takes the later value.
     */
    private Map<String, String> _validatorParams = new LinkedHashMap<String, String>();

    private TagLibInfoEx(String uri)
    {
        // The prefix is left null here; read sets it to the short-name and forTagDir to the
        // directory's name.
        super(null, uri);
        // urn starts equal to uri; a uri element in the TLD replaces both.
        urn = uri;
    }

    /**
     * Reads a TLD without fetching the DTD it names.
     *
     * @param uri the library's uri when the TLD gives none
     * @param tagFileBase what tag-file paths are appended to for their URIs, e.g. "jar:file:/l.jar!"
     */
    public static TagLibInfoEx read(InputStream in, String uri, String tagFileBase)
    {
        TagLibInfoEx lib = new TagLibInfoEx(uri);
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // If the factory's parser does not know this feature, setFeature throws
            // ParserConfigurationException. The catch below reports that as an unreadable TLD.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Fails on bad XML without printing it.
            builder.setErrorHandler(new DefaultHandler());
            root = builder.parse(in).getDocumentElement();
        } catch (Exception e) {
            // On any parse failure the library keeps only its uri and this one problem, and has no
            // tags.
            lib.problem("jsp.tld.unreadable", uri, e.getMessage()); //$NON-NLS-1$
            return lib;
        }
        String tldUri = text(root, "uri");
        if (tldUri != null)
            lib.uri = lib.urn = tldUri;
        // need also accepts the JSP 1.1 name. If both names are missing, it records
        // ("jsp.tld.missing", "tlib-version", "taglib") and returns null.
        lib.tlibversion = lib.need(root, "taglib", "tlib-version", "tlibversion");
        lib.shortname = lib.need(root, "taglib", "short-name", "shortname");
        lib.prefix = lib.shortname;
        lib.jspversion = text(root, "jsp-version", "jspversion");
        // JSP 2.0 TLDs give the version as a root attribute; a jsp-version element, if present,
        // wins.
        if (lib.jspversion == null && root.hasAttribute("version"))
            lib.jspversion = root.getAttribute("version");
        lib.info = text(root, "description", "info");
        lib._displayName = text(root, "display-name");
        lib._smallIcon = icon(root, "small-icon");
        lib._largeIcon = icon(root, "large-icon");
        // With several validator elements the last class wins, and the init-params of all of them
        // go into the one map.
        for (Element v : children(root, "validator")) {
            lib._validator = lib.need(v, "validator", "validator-class");
            for (Element p : children(v, "init-param"))
                lib._validatorParams.put(text(p, "param-name"), text(p, "param-value"));
        }
        for (Element e : children(root, "tag"))
            lib.readTag(e);
        for (Element e : children(root, "tag-file")) {
            String name = lib.need(e, "tag-file", "name");
            // When the name is missing, the path is not asked for, so only one missing-name
            // problem is reported.
            String path = name == null ? null : lib.need(e, name, "path");
            if (path == null)
                continue;
            // For example "/WEB-INF/tags/a/b.tag" passes, while "/tags/b.tag" or
            // "/WEB-INF/tags/b.jsp" is reported and not added.
            if (!(path.startsWith("/WEB-INF/tags/") || path.startsWith("/META-INF/tags/"))
                || !(path.endsWith(".tag") || path.endsWith(".tagx")))
                lib.problem("jsp.tld.tag-file.bad-path", name, path); //$NON-NLS-1$
            else
                lib.add(new TagFileTagInfo(name, path, URI.create(tagFileBase + path), lib));
        }
        List<FunctionInfo> functions = new ArrayList<FunctionInfo>();
        for (Element e : children(root, "function")) {
            String name = lib.need(e, "function", "name");
            if (name == null)
                continue;
            String cls = lib.need(e, name, "function-class");
            String signature = lib.need(e, name, "function-signature");
            if (cls == null || signature == null)
                continue;
            // Only the form is checked, not whether the class or types exist. "java.lang.String
            // upper(java.lang.String)" matches, but "upper(String)" has no return type and is
            // reported.
            if (s_signature.matcher(signature).matches())
                functions.add(new FunctionInfoEx(name, cls, signature));
            else
                lib.problem("jsp.tld.function.bad-signature", name, signature); //$NON-NLS-1$
        }
        // Set even when empty, so a library read from a TLD always has a functions array.
        lib.functions = functions.toArray(new FunctionInfo[0]);
        return lib;
    }

    private void readTag(Element e)
    {
        // A tag without a name is skipped after need has recorded the problem, and its other
        // children are not read.
        String name = need(e, "tag", "name");
        if (name == null)
            return;
        TagInfoEx tag = new TagInfoEx(name, this);
        // The standard actions and directives have no handler class: their TLDs give an empty one.
        String tagClass = need(e, name, "tag-class", "tagclass");
        tag._tagClass = "".equals(tagClass) ? null : tagClass;
        String body = text(e, "body-content", "bodycontent");
        if (body != null) {
            // The check ignores case, so "Empty" is accepted and stored as written.
            if (body.matches("(?i)JSP|empty|scriptless|tagdependent"))
                tag._bodyContent = body;
            else
                problem("jsp.tld.body-content.invalid", name, body); //$NON-NLS-1$
        }
        tag._info = text(e, "description", "info");
        tag._displayName = text(e, "display-name");
        tag._smallIcon = icon(e, "small-icon");
        tag._largeIcon = icon(e, "large-icon");
        // bool gives true only for "true" or "yes" in any case; any other text gives false, even
        // where the default is true.
        tag._dynamicAttributes = bool(text(e, "dynamic-attributes"), false);
        for (Element v : children(e, "variable")) {
            String given = text(v, "name-given");
            String from = text(v, "name-from-attribute");
            String cls = text(v, "variable-class");
            String scope = text(v, "scope");
            // Exactly one of name-given and name-from-attribute must be present; having both or
            // neither is a problem. A missing class becomes java.lang.String and declare defaults
            // to true. Any scope other than exactly "AT_BEGIN" or "AT_END", including none,
            // becomes NESTED.
            if ((given == null) == (from == null))
                problem("jsp.tld.variable.name", name); //$NON-NLS-1$
            else
                tag._variables.add(new TagVariableInfo(given, from, cls == null ? "java.lang.String" : cls,
                    bool(text(v, "declare"), true),
                    "AT_BEGIN".equals(scope) ? VariableInfo.AT_BEGIN
                        : "AT_END".equals(scope) ? VariableInfo.AT_END : VariableInfo.NESTED));
        }
        for (Element a : children(e, "attribute")) {
            // An attribute without a name is reported under the tag's name and dropped.
            String attr = need(a, name, "name");
            // A fragment is handed to the tag unevaluated: its type is fixed and it is request-time.
            boolean fragment = bool(text(a, "fragment"), false);
            if (attr != null)
                tag._attributes.add(new TagAttrInfoEx(attr, bool(text(a, "required"), false),
                    fragment ? "javax.servlet.jsp.tagext.JspFragment" : text(a, "type"), null,
                    fragment || bool(text(a, "rtexprvalue"), false), fragment, text(a, "description")));
        }
        // Added after all its children are read; a second tag of the same name is reported and
        // dropped by add.
        add(tag);
    }

    /**
     * The implicit library of a tag directory: its .tag and .tagx files, named without extension.
     */
    public static TagLibInfoEx forTagDir(String tagdir, File folder)
    {
        TagLibInfoEx lib = new TagLibInfoEx(tagdir);
        lib.tlibversion = "1.0";
        lib.jspversion = "2.0";
        // JSP 2.0: "tags" for /WEB-INF/tags, else the path below it with '-' for '/'.
        String below = tagdir.substring("/WEB-INF/tags".length());
        lib.shortname = lib.prefix = below.length() == 0 ? "tags" : below.substring(1).replace('/', '-');
        File[] files = folder.listFiles();
        // Sorting by path fixes the tag order. It also means "a.tag" comes before "a.tagx": both
        // are named "a", so add keeps a.tag and reports the .tagx as a duplicate.
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            // Directories and other files are skipped. dot is only used once the name is known to
            // end in an extension.
            if (f.isFile() && (name.endsWith(".tag") || name.endsWith(".tagx")))
                lib.add(new TagFileTagInfo(name.substring(0, dot), tagdir + "/" + name, f.toURI(), lib));
        }
        return lib;
    }

    /**
     * This library as a page sees it under a prefix and the uri it named it with.
     */
    public TagLibInfoEx forPrefix(String prefix, String uri)
    {
        try {
            // The clone is shallow, so the problems, dependencies and validator params are shared
            // with this library too, and only prefix and uri differ.
            TagLibInfoEx view = (TagLibInfoEx) clone();
            view.prefix = prefix;
            view.uri = uri;
            return view;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    private void add(ITagInfoEx tag)
    {
        String name = tag.getTagName();
        // The first tag of a name wins.
        if (_tags.containsKey(name)) {
            problem("jsp.tld.duplicate", name); //$NON-NLS-1$
            return;
        }
        _tags.put(name, tag);
        if (tag instanceof TagFileTagInfo)
            _tagFiles.put(name, (TagFileTagInfo) tag);
    }

    /**
     * Another file of the same name does not replace the tag.
     */
    void merge(URI tagFile, TagFileTagInfo info)
    {
        TagFileTagInfo known = _tagFiles.get(info.getName());
        // known is also null when the name belongs to a plain <tag>. In that case the tag file
        // replaces it in _tags.
        if (known == null || known.getTagFile().equals(tagFile)) {
            _tags.put(info.getName(), info);
            _tagFiles.put(info.getName(), info);
        }
    }

    private void problem(String id, String... args)
    {
        String[] problem = new String[args.length + 1];
        problem[0] = id;
        System.arraycopy(args, 0, problem, 1, args.length);
        _problems.add(problem);
    }

    /**
     * The text of the first child of these names; a missing one is a problem of owner.
     */
    private String need(Element e, String owner, String... names)
    {
        // Only names[0] is named in the problem, even when an alternative name was also accepted.
        String value = text(e, names);
        // An empty element gives "" rather than null, so it is not reported here; readTag treats
        // an empty tag-class separately.
        if (value == null)
            problem("jsp.tld.missing", names[0], owner); //$NON-NLS-1$
        return value;
    }

    private static List<Element> children(Element parent, String... names)
    {
        List<Element> list = new ArrayList<Element>();
        // Only direct children count, and they are matched by local name, so prefixed and
        // unprefixed elements are treated alike. A null parent gives an empty list.
        if (parent != null)
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && Arrays.asList(names).contains(n.getLocalName()))
                    list.add((Element) n);
        return list;
    }

    private static String text(Element parent, String... names)
    {
        List<Element> list = children(parent, names);
        // The first match wins and its text is trimmed, so "<name> x </name>" gives "x".
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }

    /**
     * JSP 1.2 has the icons in the element, JSP 2.0 in its icon child.
     */
    private static String icon(Element e, String name)
    {
        String icon = text(e, name);
        List<Element> group = children(e, "icon");
        // The element directly under e wins. Otherwise the first icon child is looked in, so
        // <icon><small-icon>s.gif</small-icon></icon> gives "s.gif".
        return icon != null || group.isEmpty() ? icon : text(group.get(0), name);
    }

    private static boolean bool(String value, boolean dflt)
    {
        return value == null ? dflt : value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }

    //------------------------------------------------------------
    // ITagLibInfoEx
    //------------------------------------------------------------

    public ITagInfoEx[] getTagsEx()
    {
        // A fresh array in insertion order, so later merges do not change arrays already returned.
        return _tags.values().toArray(new ITagInfoEx[0]);
    }

    public ITagInfoEx getTagEx(String name)
    {
        // Names are matched exactly, since the library is case-sensitive.
        return _tags.get(name);
    }

    public ITagFileInfoEx getTagFileEx(String name)
    {
        return _tagFiles.get(name);
    }

    public ITagFileInfoEx[] getTagFilesEx()
    {
        return _tagFiles.values().toArray(new ITagFileInfoEx[0]);
    }

    public TagLibraryInfo getTagLibraryInfo()
    {
        return this;
    }

    /**
     * Nothing in a TLD sets extension properties or links.
     */
    public String getPropertyEx(String key)
    {
        return null;
    }

    public String getLink(String key)
    {
        return null;
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public String getSmallIcon()
    {
        return _smallIcon;
    }

    public String getLargeIcon()
    {
        return _largeIcon;
    }

    public String getValidator()
    {
        return _validator;
    }

    public Map getValidatorInitParameters()
    {
        // The live map is returned, not a copy.
        return _validatorParams;
    }

    public void addDependency(IFile file)
    {
        // A file already in the set is not added twice.
        _dependencies.add(file);
    }

    public Set getDependencies()
    {
        return _dependencies;
    }

    public boolean isCaseSensitive()
    {
        return true;
    }

    /**
     * Reports the TLD's problems at the context's token.
     */
    public void validate(JspTagLibraryFeature.TagLibraryContext context)
    {
        // Every problem spans the same token. For example, {"jsp.tld.duplicate", "x"} becomes the
        // id "jsp.tld.duplicate" with the arguments ["x"].
        for (String[] p : _problems)
            context._diagnostics.add(context._token.getStartingOffset(), context._token.getEndingOffset(),
                p[0], Arrays.copyOfRange(p, 1, p.length, Object[].class), Diagnostic.Severity.ERROR);
    }

    /**
     * A library read alone knows no other.
     */
    public TagLibraryInfo[] getTagLibraryInfos()
    {
        // Always a new, empty array.
        return new TagLibraryInfo[0];
    }
}
