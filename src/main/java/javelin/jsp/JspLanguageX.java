package javelin.jsp;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.jsp.IWebAppProjectFeature;
import com.bea.languages.jsp.IJspScriptLanguage;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javelin.jsp.el.ELLanguage;
import javelin.jsp.tag.TagLanguageX;

import workshop.util.filesystem.FS;

/**
 * The JSP language: the languages of a page's parts, and the paths of files in a web
 * application.
 */
public class JspLanguageX
{
    /**
     * The script language "java", the only one pages may declare.
     */
    private static final IJspScriptLanguage s_java = new IJspScriptLanguage() {
        public String toString()
        {
            return "java";
        }
    };

    /**
     * The development environment's template languages; here their stand-in in stubs/.
     */
    private static final ILanguage s_template = new PlainTextTemplateLanguage();

    private final TagLanguageX _tagLanguage = new TagLanguageX();
    private final ELLanguage _elLanguage = new ELLanguage(false);
    private final ELLanguage _elAttributeLanguage = new ELLanguage(true);

    public IJspScriptLanguage getScriptLanguage(String language)
    {
        return "java".equals(language) ? s_java : null;
    }

    /**
     * Tag files use the same script languages as pages.
     */
    public IJspScriptLanguage getTagScriptLanguage(String language)
    {
        return getScriptLanguage(language);
    }

    /**
     * The language of an attribute whose tag-library data names one: "el" for expressions, or a
     * script language; null for any other name.
     */
    public ILanguage getAttributeLanguage(String language)
    {
        if ("el".equals(language))
            return _elAttributeLanguage;
        IJspScriptLanguage script = getScriptLanguage(language);
        return script == null ? null : new ScriptScanLanguageX(getJavelin(), script);
    }

    /**
     * The template language that the development environment registers for the content type.
     */
    public ILanguage getTemplateLanguage(String mime)
    {
        return s_template;
    }

    public ILanguage getELLanguage()
    {
        return _elLanguage;
    }

    public ILanguage getELAttributeLanguage()
    {
        return _elAttributeLanguage;
    }

    public TagLanguageX getTagLanguage()
    {
        return _tagLanguage;
    }

    /**
     * No compiler host runs this library's languages, so there is none to give.
     */
    public IJavelin getJavelin()
    {
        return null;
    }

    public static boolean isBackwardCompatible(ICPL cpl)
    {
        return cpl instanceof WebAppProject && ((WebAppProject) cpl).isBackwardCompatible();
    }

    /**
     * The file at a path under the web root, with or without its leading '/'; null for null or for
     * a path outside the web root.
     */
    public static IFile getIFileForPath(ICPL cpl, String path)
    {
        File root = getRoot(cpl);
        File file = root == null ? null : getFileForPath(root, path);
        if (file == null)
            return null;
        String rel = file.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
        return FS.getFile(file, rel.startsWith("/") ? rel : "/" + rel);
    }

    /**
     * The path of a file relative to the web root, with a leading '/'; null outside the root.
     */
    public static URI getRelativePath(URI fileURI, ICPL cpl)
    {
        File root = getRoot(cpl);
        if (root == null || !"file".equals(fileURI.getScheme()))
            return null;
        try {
            String path = new File(fileURI).getCanonicalPath();
            if (!path.startsWith(root.getPath() + File.separator))
                return null;
            return new URI(null, null, path.substring(root.getPath().length()).replace(File.separatorChar, '/'), null);
        } catch (IOException e) {
            return null;
        } catch (java.net.URISyntaxException e) {
            return null;
        }
    }

    private static File getRoot(ICPL cpl)
    {
        IWebAppProjectFeature web = cpl == null ? null : (IWebAppProjectFeature) cpl.getFeature(IWebAppProjectFeature.class);
        if (web == null || web.getRoots().length == 0)
            return null;
        try {
            return new File(web.getRoots()[0]).getCanonicalFile();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file of a path under a root folder, or null when the path leaves the root.
     */
    static File getFileForPath(File root, String path)
    {
        if (path == null)
            return null;
        try {
            root = root.getCanonicalFile();
            File file = new File(root, path.startsWith("/") ? path.substring(1) : path).getCanonicalFile();
            if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator))
                return null;
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
