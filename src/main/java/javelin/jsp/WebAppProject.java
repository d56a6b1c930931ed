package javelin.jsp;

import com.bea.compiler.ICPL;
import com.bea.compiler.jsp.IJspConfigFeature;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.IWebAppProjectFeature;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * A web application in a folder: the project that pages are parsed in. It loads classes from
 * WEB-INF/classes and the jars of WEB-INF/lib, and reads its JSP configuration and tag libraries
 * from WEB-INF.
 */
public class WebAppProject implements ICPL, IEncoding.Context, IWebAppProjectFeature
{
    private final File _root;
    private final String _contextPath;
    private boolean _backwardCompatible;
    private ClassLoader _classLoader;
    private ITagLibraryFeature _tagLibraryFeature;
    private IJspConfigFeature _configFeature;

    public WebAppProject(File root, String contextPath)
    {
        _root = root.getAbsoluteFile();
        _contextPath = contextPath;
    }

    /**
     * Whether page imports follow the older, more lenient form.
     */
    public boolean isBackwardCompatible()
    {
        return _backwardCompatible;
    }

    public void setBackwardCompatible(boolean backwardCompatible)
    {
        _backwardCompatible = backwardCompatible;
    }

    public ClassLoader getClassLoader()
    {
        if (_classLoader == null) {
            List<URL> urls = new ArrayList<URL>();
            try {
                urls.add(new File(_root, "WEB-INF/classes").toURI().toURL());
                File[] jars = new File(_root, "WEB-INF/lib").listFiles();
                if (jars != null)
                    for (File jar : jars)
                        if (jar.getName().endsWith(".jar"))
                            urls.add(jar.toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            // The application's classes only, over the platform's: not this library's class path.
            _classLoader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        }
        return _classLoader;
    }

    public Object getFeature(Class<?> featureClass)
    {
        if (featureClass == ITagLibraryFeature.class) {
            if (_tagLibraryFeature == null)
                _tagLibraryFeature = new JspTagLibraryFeature(this);
            return _tagLibraryFeature;
        }
        if (featureClass == IJspConfigFeature.class) {
            if (_configFeature == null)
                _configFeature = new JspConfigFeature(new File(_root, "WEB-INF/web.xml"));
            return _configFeature;
        }
        if (featureClass == IWebAppProjectFeature.class)
            return this;
        return null;
    }

    /**
     * The page-encoding that the JSP configuration sets for the file.
     */
    public String getEncoding(IFile file)
    {
        IJspConfigFeature.IJspConfigPropertySet set
            = ((IJspConfigFeature) getFeature(IJspConfigFeature.class)).findPropertySet(file.getDisplayPath());
        return set == null ? null : set.getPageEncoding();
    }

    //------------------------------------------------------------
    // IWebAppProjectFeature
    //------------------------------------------------------------

    public URI[] getRoots()
    {
        return new URI[] { _root.toURI() };
    }

    public URI[] getVirtualRoots()
    {
        return new URI[0];
    }

    /**
     * The folder of the web application under the given path, if it exists.
     */
    public URI findRoot(String subfolder)
    {
        URI uri = findResource(subfolder);
        return uri != null && new File(uri).isDirectory() ? uri : null;
    }

    /**
     * The URI of an existing file or folder under the web root, or null.
     */
    public URI findResource(String resource)
    {
        File file = JspLanguageX.getFileForPath(_root, resource);
        return file != null && file.exists() ? file.toURI() : null;
    }

    public String getContextPath()
    {
        return _contextPath;
    }

    public IWebAppProjectFeature[] getWebAppProjects()
    {
        return new IWebAppProjectFeature[] { this };
    }

    public ICPL getCPL()
    {
        return this;
    }
}
