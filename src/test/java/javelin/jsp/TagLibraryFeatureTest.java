/*
 * Exercises the tag library feature directly, without page parsing, over a web application written
 * to a temporary folder before each test. The webapp method lays out TLDs in several places:
 * mapped by web.xml in both the old and jsp-config forms, under WEB-INF and WEB-INF/classes,
 * outside WEB-INF, and inside a jar. It also adds tag files, then builds the project and the
 * feature. Tests look libraries up by uri, path, tag directory and urn forms, and check the parsed
 * tag, attribute, variable and function info. Diagnostics are collected in one shared list through
 * context and ids. The last tests check the info classes alone: variable naming, function
 * signatures, attribute equality and write/read round trips.
 */
package javelin.jsp;

import static com.bea.compiler.jsp.ITagLibraryFeature.*;
import static org.junit.Assert.*;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.Token;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagLibInfoEx;

import java.io.*;
import java.net.URI;
import java.nio.file.Files;
import java.util.*;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.jsp.tagext.*;

import javelin.jsp.tag.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * Tag libraries found the JSP 2.0 ways in a web application written for each test.
 */
public class TagLibraryFeatureTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebAppProject project;
    private JspTagLibraryFeature feature;
    /**
     * Shared by every context a test builds, so ids sees all of that test's reports in order.
     * JUnit creates a fresh test instance, and so a fresh list, for each test method.
     */
    private DiagnosticList diags = new DiagnosticList();

    /**
     * Opening of a 2.0 TLD up to tlib-version; each user appends the rest and the closing
     * </taglib>.
     */
    private static final String HEAD = "<taglib xmlns='http://java.sun.com/xml/ns/j2ee' version='2.0'>"
        + "<tlib-version>1.0</tlib-version>";

    @Before
    public void webapp() throws Exception
    {
        // Two mappings: the top-level taglib with a location relative to WEB-INF, and the
        // jsp-config one with an absolute location.
        write("WEB-INF/web.xml", "<web-app><taglib><taglib-uri>urn:mapped</taglib-uri><taglib-location>tld/old.tld</taglib-location></taglib>"
            + "<jsp-config><taglib><taglib-uri>urn:cfg</taglib-uri><taglib-location>/WEB-INF/tld/new.tld</taglib-location></taglib></jsp-config></web-app>");
        // JSP 1.1 names, and a DTD that must not be fetched.
        write("WEB-INF/tld/old.tld", "<!DOCTYPE taglib SYSTEM 'http://unreachable.invalid/t.dtd'><taglib><tlibversion>1.1</tlibversion>"
            + "<jspversion>1.1</jspversion><shortname>old</shortname><uri>urn:old</uri><info>Old</info><tag><name>t</name>"
            + "<tagclass>x.T</tagclass><bodycontent>empty</bodycontent><attribute><name>a</name><rtexprvalue>yes</rtexprvalue></attribute></tag></taglib>");
        // new.tld is reached both as urn:cfg and by its own urn:new. Its loop tag has two
        // variables, two attributes and dynamic attributes, and the library has one function, abs.
        write("WEB-INF/tld/new.tld", HEAD + "<short-name>n</short-name><uri>urn:new</uri><icon><small-icon>s.gif</small-icon></icon>"
            + "<validator><validator-class>x.V</validator-class></validator>"
            + "<tag><name>loop</name><tag-class>x.Loop</tag-class><body-content>scriptless</body-content><dynamic-attributes>true</dynamic-attributes>"
            + "<variable><name-given>i</name-given><variable-class>java.lang.Integer</variable-class></variable>"
            + "<variable><name-from-attribute>var</name-from-attribute><declare>false</declare><scope>AT_END</scope></variable>"
            + "<attribute><name>f</name><fragment>true</fragment></attribute><attribute><name>var</name><required>true</required></attribute></tag>"
            + "<function><name>abs</name><function-class>java.lang.Math</function-class><function-signature>int abs( int )</function-signature></function></taglib>");
        // Each item of bad.tld has a fault, matched in order by the validate test: no short-name,
        // a tag with no name, tag b without tag-class and with body-content all and a variable
        // named two ways, a second b, a tag-file path, and a function signature.
        write("WEB-INF/bad.tld", HEAD + "<uri>urn:bad</uri><tag><tag-class>x.A</tag-class></tag><tag><name>b</name><body-content>all</body-content>"
            + "<variable><name-given>v</name-given><name-from-attribute>a</name-from-attribute></variable></tag>"
            + "<tag><name>b</name><tag-class>x.B</tag-class></tag><tag-file><name>c</name><path>/tags/c.tag</path></tag-file>"
            + "<function><name>f</name><function-class>x.F</function-class><function-signature>f(int)</function-signature></function></taglib>");
        write("WEB-INF/classes/hidden.tld", HEAD + "<short-name>h</short-name><uri>urn:hidden</uri></taglib>");
        // adhoc.tld has no uri, and the tests reach it by relative path.
        write("dir/adhoc.tld", HEAD + "<short-name>ad</short-name></taglib>");
        // Cut off after its opening tag, so reading it fails and validate reports it as
        // unreadable.
        write("dir/broken.tld", "<taglib>");
        // Empty tag files suffice for the tag-directory lookups below, which use their names and
        // paths.
        write("WEB-INF/tags/a.tag", "");
        write("WEB-INF/tags/sub/b.tagx", "");
        // write creates the empty jar file and returns it, and the jar stream then overwrites it.
        // The jar's TLD names a tag file inside the jar.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(write("WEB-INF/lib/t.jar", "")))) {
            jar.putNextEntry(new JarEntry("META-INF/j.tld"));
            jar.write((HEAD + "<short-name>j</short-name><uri>urn:jar</uri><tag-file><name>x</name><path>/META-INF/tags/x.tag</path></tag-file></taglib>").getBytes());
        }
        // The project and feature are built only after all the files above are in place.
        project = new WebAppProject(tmp.getRoot(), "/");
        feature = new JspTagLibraryFeature(project);
    }

    /**
     * Makes parent directories and writes the text in the platform default charset. It returns the
     * file so the jar step can open a stream on it.
     */
    private File write(String path, String text) throws Exception
    {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /**
     * The token's position is what reports land on; the not-found test expects starting offset 3
     * from it.
     */
    private JspTagLibraryFeature.TagLibraryContext context(String path)
    {
        return new JspTagLibraryFeature.TagLibraryContext(JspLanguageX.getIFileForPath(project, path), new Token(1, 3, 7), diags);
    }

    /**
     * Each id is the message id followed by its arguments as Arrays.toString prints them, for
     * example jsp.tld.duplicate[b].
     */
    private List<String> ids()
    {
        List<String> ids = new ArrayList<String>();
        for (Diagnostic d : diags.getDiagnostics())
            ids.add(d.getMessageId() + Arrays.toString(d.getArgs()));
        return ids;
    }

    @Test
    public void builtInLibrariesHaveTheStandardActionsAndDirectives()
    {
        // The built-in standard library, looked up by its constant uri, has 25 tags. scriptlet's
        // body is tagdependent, so its content is not parsed as JSP.
        ITagLibInfoEx jsp = feature.getTagLibraryInfo(URI_STANDARD_LIBRARY, "jsp", 0);
        assertEquals(25, jsp.getTagsEx().length);
        ITagInfoEx useBean = jsp.getTagEx("useBean");
        assertTrue(useBean.getAttributeEx("id").isRequired());
        assertFalse(useBean.getAttributeEx("id").canBeRequestTime());
        assertTrue(jsp.getTagEx("include").getAttributeEx("page").canBeRequestTime());
        assertEquals("tagdependent", jsp.getTagEx("scriptlet").getBodyContent());

        // The directive library takes the empty prefix. Validating either built-in library must
        // report nothing.
        ITagLibInfoEx dirs = feature.getTagLibraryInfo(URI_DIRECTIVES, "", 0);
        assertTrue(dirs.getTagEx("taglib").getAttributeEx("prefix").isRequired());
        jsp.validate(context("/p.jsp"));
        dirs.validate(context("/p.jsp"));
        assertEquals(Collections.emptyList(), ids());
    }

    @Test
    public void webXmlWebInfAndJarLibrariesAreFoundByUri() throws Exception
    {
        // Lookups by urn:cfg and by urn:new yield the very same loop tag object. The library keeps
        // the uri it was asked by and reports its own uri as the reliable URN.
        ITagLibInfoEx lib = feature.getTagLibraryInfo("urn:cfg", "c", 0);
        assertSame(lib.getTagEx("loop"), feature.getTagLibraryInfo("urn:new", "n", 0).getTagEx("loop"));
        assertEquals("urn:cfg", lib.getURI());
        assertEquals("urn:new", lib.getReliableURN());
        assertEquals("s.gif", lib.getSmallIcon());
        assertEquals("x.V", lib.getValidator());
        ITagInfoEx loop = lib.getTagEx("loop");
        assertTrue(loop.hasDynamicAttributes());
        TagAttrInfoEx f = (TagAttrInfoEx) loop.getAttributeEx("f");
        // A fragment attribute counts as request-time even though the TLD sets no rtexprvalue. var
        // is compared by value against a freshly built attribute.
        assertTrue(f.isFragment() && f.canBeRequestTime());
        assertEquals(new TagAttrInfoEx("var", true, null, false), loop.getAttributeEx("var"));
        // Variables keep TLD order: first name-given i with its class, then the one named from
        // attribute var, with declare false and scope AT_END.
        TagVariableInfo[] vars = loop.getTagVariableInfos();
        assertEquals("java.lang.Integer", vars[0].getClassName());
        assertEquals("var", vars[1].getNameFromAttribute());
        assertFalse(vars[1].getDeclare());
        assertEquals(VariableInfo.AT_END, vars[1].getScope());
        FunctionInfo[] fns = lib.getTagLibraryInfo().getFunctions();
        // Functions are FunctionInfoEx instances that give the method name taken from the
        // signature; "int abs( int )" gives abs.
        assertEquals("abs", ((FunctionInfoEx) fns[0]).getMethodName());

        // urn:mapped reaches the old-style TLD through web.xml's relative location. Its 1.1
        // element names are read, and rtexprvalue yes counts as request-time.
        ITagLibInfoEx old = feature.getTagLibraryInfo("urn:mapped", "o", 0);
        assertEquals("1.1", old.getRequiredVersion());
        assertEquals("Old", old.getInfoString());
        assertEquals("empty", old.getTagEx("t").getBodyContent());
        assertTrue(old.getTagEx("t").getAttributeEx("a").canBeRequestTime());
        // The TLD location is found by the TLD's own uri, urn:old, and is the file's URI under the
        // temporary root.
        assertEquals(new File(tmp.getRoot(), "WEB-INF/tld/old.tld").toURI(), feature.getTLDfileLocation("urn:old"));

        // The jar's TLD is the only library from WEB-INF/lib; web.xml gives two libraries and
        // WEB-INF gives three.
        ITagLibInfoEx[] fromLib = feature.getTagLibraries(LIBRARY_SOURCE_WEB_INF_LIB);
        assertEquals(1, fromLib.length);
        assertEquals("urn:jar", fromLib[0].getURI());
        assertEquals(2, feature.getTagLibraries(LIBRARY_SOURCE_WEB_XML).length);
        assertEquals(3, feature.getTagLibraries(LIBRARY_SOURCE_WEB_INF).length);
        // A tag file inside the jar is addressed as jar: plus the jar's URI, !/, and the in-jar
        // path; its info reports that in-jar path.
        URI x = URI.create("jar:" + new File(tmp.getRoot(), "WEB-INF/lib/t.jar").toURI() + "!/META-INF/tags/x.tag");
        assertEquals("/META-INF/tags/x.tag", feature.getTagFileInfo(x, false).getPath());
    }

    @Test
    public void pathsTagDirsAndUrnsNameLibraries()
    {
        // adhoc.tld is resolved relative to /dir/p.jsp. ../dir/adhoc.tld, relative to
        // /WEB-INF/x.jsp, names the same file, and the second lookup returns the very same
        // functions array.
        ITagLibInfoEx adhoc = feature.getTagLibraryInfo("adhoc.tld", "a", 0, context("/dir/p.jsp"));
        assertEquals("ad", adhoc.getShortName());
        assertSame(adhoc.getTagLibraryInfo().getFunctions(), feature.getTagLibraryInfo("../dir/adhoc.tld", "/WEB-INF/x.jsp").getTagLibraryInfo().getFunctions());
        // Two lookups of the same file still list one ad hoc library.
        assertEquals(1, feature.getTagLibraries(LIBRARY_SOURCE_AD_HOC).length);

        // A tag-directory library takes its short name from the last directory, sub, and exposes
        // b.tagx as tag b with its full path.
        ITagLibInfoEx sub = feature.getTagLibraryInfo("/WEB-INF/tags/sub/", "s", 1);
        assertEquals("sub", sub.getShortName());
        assertEquals("/WEB-INF/tags/sub/b.tagx", ((TagFileTagInfo) sub.getTagEx("b")).getPath());
        // The urn:jsptagdir: and urn:jsptld: forms name a tag directory and a TLD by path. Two
        // tag-file libraries are listed afterwards.
        assertNotNull(feature.getTagLibraryInfo("urn:jsptagdir:/WEB-INF/tags", "t", 2).getTagFileEx("a"));
        assertEquals("urn:new", feature.getTagLibraryInfo("urn:jsptld:/WEB-INF/tld/new.tld", "n", 2).getReliableURN());
        assertEquals(2, feature.getTagLibraries(LIBRARY_SOURCE_TAG_FILE).length);
    }

    @Test
    public void onlyTaglibUrisAndTagDirsThatNameNothingAreReported()
    {
        // An unknown uri or tag directory returns null and is reported with the looked-up value as
        // its argument. The XHTML namespace also returns null but is not reported.
        assertNull(feature.getTagLibraryInfo("urn:none", "x", 0, context("/p.jsp")));
        assertNull(feature.getTagLibraryInfo("/WEB-INF/tags/none", "x", 1, context("/p.jsp")));
        assertNull(feature.getTagLibraryInfo("http://www.w3.org/1999/xhtml", "", 2, context("/p.jsp")));
        assertEquals(Arrays.asList("jsp.directive.taglib.not-found[urn:none]", "jsp.directive.taglib.not-found[/WEB-INF/tags/none]"), ids());
        // The report sits at the context token's starting offset.
        assertEquals(3, diags.getDiagnostics().get(0).getStartingOffset());
    }

    @Test
    public void validateReportsWhatIsWrongInTheTld()
    {
        // Both validations write into the shared list: eight ids for bad.tld in item order, then
        // one for broken.tld. broken.tld's second argument holds the read error text, so only the
        // prefix is compared.
        feature.getTagLibraryInfo("urn:bad", "b", 0).validate(context("/p.jsp"));
        feature.getTagLibraryInfo("/dir/broken.tld", "b", 0).validate(context("/p.jsp"));
        List<String> ids = ids();
        assertEquals(Arrays.asList("jsp.tld.missing[short-name, taglib]", "jsp.tld.missing[name, tag]", "jsp.tld.missing[tag-class, b]",
            "jsp.tld.body-content.invalid[b, all]", "jsp.tld.variable.name[b]", "jsp.tld.duplicate[b]",
            "jsp.tld.tag-file.bad-path[c, /tags/c.tag]", "jsp.tld.function.bad-signature[f, f(int)]"), ids.subList(0, 8));
        assertTrue(ids.get(8).startsWith("jsp.tld.unreadable[/dir/broken.tld, "));
    }

    @Test
    public void variableNamedFromAnAttributeTakesItsValue()
    {
        // The second variable sets both nameGiven alias and nameFromAttribute n, and the
        // attribute's value wins, so it is named count.
        TagExtraInfoEx tei = new TagExtraInfoEx(new TagVariableInfo[] {
            new TagVariableInfo("g", null, "java.lang.Integer", true, VariableInfo.AT_END),
            new TagVariableInfo("alias", "n", "java.lang.String", false, VariableInfo.NESTED) });
        Hashtable<String, Object> attrs = new Hashtable<String, Object>();
        attrs.put("n", "count");
        VariableInfo[] vars = tei.getVariableInfo(new TagData(attrs));
        assertEquals("g", vars[0].getVarName());
        assertEquals("count", vars[1].getVarName());
        // When n holds a request-time value, that variable's name is not known, so it is left out
        // and only g remains.
        attrs.put("n", TagData.REQUEST_TIME_VALUE);
        assertEquals(1, tei.getVariableInfo(new TagData(attrs)).length);
    }

    @Test
    public void functionParametersLoadAndSignaturesSurviveWriteAndRead() throws Exception
    {
        // Parameter types come from parsing the signature and loading through the given class
        // loader. This covers primitives, java.lang names written in full, and multi-dimensional
        // and object arrays.
        FunctionInfoEx fn = new FunctionInfoEx("f", "x.F", "void f(int, java.lang.String, long[][], java.util.List[])");
        assertArrayEquals(new Class[] { int.class, String.class, long[][].class, List[].class },
            fn.getParameters(getClass().getClassLoader()));
        // write and read use Java object streams; the copy keeps the signature, name and function
        // class.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            fn.write(out);
        }
        FunctionInfoEx copy = FunctionInfoEx.read(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(fn.getFunctionSignature(), copy.getFunctionSignature());
        assertEquals("f", copy.getName());
        assertEquals("x.F", copy.getFunctionClass());
    }

    @Test
    public void attributeEqualityPropertiesAndWriteAndRead() throws Exception
    {
        // A null type equals java.lang.String here and the hash codes agree. Changing the second
        // argument or adding a property makes the attributes differ.
        TagAttrInfoEx a = new TagAttrInfoEx("v", false, null, true);
        TagAttrInfoEx b = new TagAttrInfoEx("v", false, "java.lang.String", true);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new TagAttrInfoEx("v", true, null, true));
        b.setPropertyEx("category", "c");
        assertNotEquals(a, b);
        // hidden set to yes leaves isHidden false. deprecated set to TRUE, in any case, sets
        // isDeprecated and also makes isHidden true.
        a.setPropertyEx("hidden", "yes");
        assertFalse(a.isHidden());
        a.setPropertyEx("deprecated", "TRUE");
        assertTrue(a.isDeprecated() && a.isHidden());

        // The six-argument form plus the hidden and language properties survive write and read;
        // the copy equals the original and keeps both properties.
        TagAttrInfoEx attr = new TagAttrInfoEx("value", true, "int", null, false, "the value");
        attr.setPropertyEx("hidden", "true");
        attr.setPropertyEx("language", "el");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            attr.write(out);
        }
        TagAttrInfoEx copy = TagAttrInfoEx.read(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(attr, copy);
        assertEquals("el", copy.getPropertyEx("language"));
        assertTrue(copy.isHidden());
    }
}
