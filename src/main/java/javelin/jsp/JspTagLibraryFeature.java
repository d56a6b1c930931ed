package javelin.jsp;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ICPL;
import com.bea.compiler.IToken;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.IWebAppProjectFeature;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javelin.jsp.tag.TagFileTagInfo;
import javelin.jsp.tag.TagLibInfoEx;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The tag libraries of a web application, found as JSP 2.0 finds them: web.xml taglib mappings,
 * TLDs under WEB-INF and in the META-INF of WEB-INF/lib jars, TLD paths, tag directories, and the
 * built-in standard actions and directives. Libraries are read once per feature.
 */
public class JspTagLibraryFeature implements ITagLibraryFeature
{
    private final ICPL _cpl;
    private final File _root;

    /**
     * Every library read, by its TLD's web path or jar entry URI, or its tag directory.
     */
    private final Map<String, Found> _byLocation = new LinkedHashMap<String, Found>();

    /**
     * Discovered libraries by the uri pages name them with: web.xml mappings before the TLDs' own.
     */
    private Map<String, Found> _byUri;

    public JspTagLibraryFeature(ICPL cpl)
    {
        _cpl = cpl;
        _root = new File(((IWebAppProjectFeature) cpl.getFeature(IWebAppProjectFeature.class)).getRoots()[0]);
    }

    /**
     * A taglib uri or tagdir that names no library is reported at the context's token; an xmlns
     * uri that names none is just no library.
     */
    public ITagLibInfoEx getTagLibraryInfo(String uri, String prefix, int uriFormat, TagLibraryContext context)
    {
        Found found = find(uri, uriFormat, context == null ? null : context._file.getDisplayPath());
        if (found != null)
            return found._lib.forPrefix(prefix, uri);
        if (context != null && uriFormat != LIBRARY_URI_XMLNS)
            context._diagnostics.add(context._token.getStartingOffset(), context._token.getEndingOffset(),
                "jsp.directive.taglib.not-found", new Object[] { uri }, Diagnostic.Severity.ERROR); //$NON-NLS-1$
        return null;
    }

    public URI getTLDfileLocation(String uri)
    {
        Found found = find(uri, LIBRARY_URI_TAGLIBURI, null);
        return found == null ? null : found._tld;
    }

    public ITagLibInfoEx getTagLibraryInfo(String uri, String prefix, int uriFormat)
    {
        return getTagLibraryInfo(uri, prefix, uriFormat, null);
    }

    /**
     * @param relativeLocation the web path of the file that asks, which a relative TLD path is
     *     resolved against
     */
    public ITagLibInfoEx getTagLibraryInfo(String taglibUri, String relativeLocation)
    {
        Found found = find(taglibUri, LIBRARY_URI_TAGLIBURI, relativeLocation);
        return found == null ? null : found._lib;
    }

    public ITagLibInfoEx[] getTagLibraries()
    {
        return getTagLibraries(LIBRARY_SOURCE_ALL);
    }

    /**
     * The libraries discovered and those read so far from their paths, with every tag directory.
     */
    public ITagLibInfoEx[] getTagLibraries(int mask)
    {
        getDiscovered();
        if ((mask & LIBRARY_SOURCE_TAG_FILE) != 0)
            findTagDirs(new File(_root, "WEB-INF/tags"), "/WEB-INF/tags");
        List<ITagLibInfoEx> libs = new ArrayList<ITagLibInfoEx>();
        for (Found found : _byLocation.values())
            if ((found._source & mask) != 0)
                libs.add(found._lib);
        return libs.toArray(new ITagLibInfoEx[0]);
    }

    /**
     * A tag file under /WEB-INF/tags belongs to its folder's library, one elsewhere to the first
     * TLD that declares it. Reloading gives a fresh info that the library uses once it is merged;
     * the other libraries that declare the file then take what it holds.
     */
    public ITagFileInfoEx getTagFileInfo(URI file, boolean forceReload)
    {
        URI relative = JspLanguageX.getRelativePath(file, _cpl);
        String path = relative == null ? file.toString() : relative.getPath();
        if (!path.endsWith(".tag") && !path.endsWith(".tagx"))
            return null;
        int slash = path.lastIndexOf('/');
        TagFileTagInfo info = null;
        if (relative != null && path.startsWith("/WEB-INF/tags/")) {
            Found dir = getTagDir(path.substring(0, slash));
            if (dir == null)
                return null;
            String name = path.substring(slash + 1, path.lastIndexOf('.'));
            ITagFileInfoEx known = dir._lib.getTagFileEx(name);
            if (known != null && !forceReload)
                return known;
            info = new TagFileTagInfo(name, path, file, dir._lib);
        }
        getDiscovered();
        for (Found found : _byLocation.values())
            for (ITagFileInfoEx known : found._lib.getTagFilesEx())
                if (known.getTagFile().equals(file) && (info == null || found._lib != info.getTagLibraryEx())) {
                    if (!forceReload)
                        return known;
                    if (info == null)
                        info = new TagFileTagInfo(known.getName(), known.getPath(), file, found._lib);
                    else
                        info.addOtherEntry((TagFileTagInfo) known);
                }
        return info;
    }

    private Found find(String uri, int format, String from)
    {
        if (uri == null)
            return null;
        if (format == LIBRARY_URI_TAGLIBTAGDIR)
            return getTagDir(uri);
        if (format == LIBRARY_URI_XMLNS && uri.startsWith("urn:jsptagdir:"))
            return getTagDir(uri.substring("urn:jsptagdir:".length()));
        if (format == LIBRARY_URI_XMLNS && uri.startsWith("urn:jsptld:"))
            uri = uri.substring("urn:jsptld:".length());
        if (URI_STANDARD_LIBRARY.equals(uri))
            return getBuiltIn("jsp.tld", uri);
        if (URI_DIRECTIVES.equals(uri))
            return getBuiltIn("directives.tld", uri);
        Found found = getDiscovered().get(uri);
        // A uri without a scheme is a path to the TLD, relative to the file that asks.
        if (found == null && uri.indexOf(':') < 0 && uri.endsWith(".tld")) {
            try {
                String path = new URI(null, null, from == null ? "/" : from, null).resolve(new URI(null, null, uri, null)).getPath();
                found = readWebTld(path, LIBRARY_SOURCE_AD_HOC);
            } catch (URISyntaxException e) {
                return null;
            }
        }
        return found;
    }

    private Found getBuiltIn(String resource, String uri)
    {
        Found found = _byLocation.get(resource);
        if (found == null) {
            try (InputStream in = TagLibInfoEx.class.getResourceAsStream(resource)) {
                found = new Found(TagLibInfoEx.read(in, uri, null), 0, TagLibInfoEx.class.getResource(resource).toURI());
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException(resource, e);
            }
            _byLocation.put(resource, found);
        }
        return found;
    }

    /**
     * JSP 2.0 tag directories are /WEB-INF/tags and the folders below it.
     */
    private Found getTagDir(String tagdir)
    {
        if (tagdir.endsWith("/"))
            tagdir = tagdir.substring(0, tagdir.length() - 1);
        Found found = _byLocation.get(tagdir);
        File folder = JspLanguageX.getFileForPath(_root, tagdir);
        if (found == null && (tagdir + "/").startsWith("/WEB-INF/tags/") && folder != null && folder.isDirectory()) {
            found = new Found(TagLibInfoEx.forTagDir(tagdir, folder), LIBRARY_SOURCE_TAG_FILE, null);
            _byLocation.put(tagdir, found);
        }
        return found;
    }

    private void findTagDirs(File folder, String tagdir)
    {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        getTagDir(tagdir);
        for (File f : files)
            if (f.isDirectory())
                findTagDirs(f, tagdir + "/" + f.getName());
    }

    private Map<String, Found> getDiscovered()
    {
        if (_byUri != null)
            return _byUri;
        _byUri = new LinkedHashMap<String, Found>();
        File webXml = new File(_root, "WEB-INF/web.xml");
        if (webXml.isFile()) {
            try {
                // Both the top-level mappings of older web.xml files and those in jsp-config.
                NodeList taglibs = JspConfigFeature.parseXml(webXml).getElementsByTagName("taglib");
                for (int i = 0; i < taglibs.getLength(); i++) {
                    Element taglib = (Element) taglibs.item(i);
                    String location = text(taglib, "taglib-location");
                    Found found = location == null ? null
                        : readWebTld(location.startsWith("/") ? location : "/WEB-INF/" + location, LIBRARY_SOURCE_WEB_XML);
                    if (found != null && text(taglib, "taglib-uri") != null)
                        _byUri.put(text(taglib, "taglib-uri"), found);
                }
            } catch (Exception e) {
                // A web.xml that cannot be read maps nothing.
            }
        }
        findWebTlds(new File(_root, "WEB-INF"), "/WEB-INF");
        File[] jars = new File(_root, "WEB-INF/lib").listFiles();
        if (jars != null)
            for (File jar : jars)
                if (jar.getName().endsWith(".jar"))
                    readJar(jar);
        // Found TLDs add their own uris; a TLD only mapped by web.xml does not.
        for (Found found : _byLocation.values())
            if ((found._source & (LIBRARY_SOURCE_WEB_INF | LIBRARY_SOURCE_WEB_INF_LIB)) != 0
                && !_byUri.containsKey(found._lib.getReliableURN()))
                _byUri.put(found._lib.getReliableURN(), found);
        return _byUri;
    }

    private static String text(Element parent, String name)
    {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /**
     * WEB-INF/classes and WEB-INF/lib hold no TLDs of their own.
     */
    private void findWebTlds(File folder, String path)
    {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            String child = path + "/" + f.getName();
            if (f.isDirectory() && !child.equals("/WEB-INF/classes") && !child.equals("/WEB-INF/lib"))
                findWebTlds(f, child);
            else if (f.isFile() && f.getName().endsWith(".tld"))
                readWebTld(child, LIBRARY_SOURCE_WEB_INF);
        }
    }

    private Found readWebTld(String path, int source)
    {
        Found found = _byLocation.get(path);
        if (found != null) {
            found._source |= source;
            return found;
        }
        File file = JspLanguageX.getFileForPath(_root, path);
        if (file == null || !file.isFile())
            return null;
        String base = _root.toURI().toString().replaceAll("/$", "");
        try (InputStream in = new FileInputStream(file)) {
            found = new Found(TagLibInfoEx.read(in, path, base), source, file.toURI());
        } catch (IOException e) {
            return null;
        }
        _byLocation.put(path, found);
        return found;
    }

    /**
     * The TLDs in the jar's META-INF and its folders.
     */
    private void readJar(File jar)
    {
        try (JarFile jarFile = new JarFile(jar)) {
            String base = "jar:" + jar.toURI() + "!";
            for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                String location = base + "/" + entry.getName();
                if (entry.getName().startsWith("META-INF/") && entry.getName().endsWith(".tld")) {
                    try (InputStream in = jarFile.getInputStream(entry)) {
                        _byLocation.put(location, new Found(TagLibInfoEx.read(in, location, base),
                            LIBRARY_SOURCE_WEB_INF_LIB, URI.create(location)));
                    }
                }
            }
        } catch (IOException e) {
            // A broken jar adds no libraries.
        }
    }

    /**
     * A library with where it came from: the LIBRARY_SOURCE_* bits of every way it was found
     * (none for the built-ins) and its TLD.
     */
    private static class Found
    {
        final TagLibInfoEx _lib;
        int _source;
        final URI _tld;

        Found(TagLibInfoEx lib, int source, URI tld)
        {
            _lib = lib;
            _source = source;
            _tld = tld;
        }
    }

    /**
     * Where a library is asked for: the file, the token to report at, and the file's diagnostics.
     */
    public static class TagLibraryContext
    {
        public final IFile _file;
        public final IToken _token;
        public final DiagnosticList _diagnostics;

        public TagLibraryContext(IFile file, IToken token, DiagnosticList diagnostics)
        {
            _file = file;
            _token = token;
            _diagnostics = diagnostics;
        }
    }
}
