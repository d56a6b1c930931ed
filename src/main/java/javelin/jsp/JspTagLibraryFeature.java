package javelin.jsp;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ICPL;
import com.bea.compiler.IToken;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.wlw.filesystem.IFile;

import java.net.URI;

/**
 * The tag libraries of a web application (SKELETON).
 */
public class JspTagLibraryFeature implements ITagLibraryFeature
{
    public JspTagLibraryFeature(ICPL cpl)
    {
    }

    public ITagLibInfoEx getTagLibraryInfo(String uri, String prefix, int uriFormat, TagLibraryContext context)
    {
        return null;
    }

    public URI getTLDfileLocation(String uri)
    {
        return null;
    }

    public ITagLibInfoEx getTagLibraryInfo(String uri, String prefix, int uriFormat)
    {
        return null;
    }

    public ITagLibInfoEx getTagLibraryInfo(String taglibUri, String relativeLocation)
    {
        return null;
    }

    public ITagLibInfoEx[] getTagLibraries()
    {
        return new ITagLibInfoEx[0];
    }

    public ITagLibInfoEx[] getTagLibraries(int mask)
    {
        return new ITagLibInfoEx[0];
    }

    public ITagFileInfoEx getTagFileInfo(URI file, boolean forceReload)
    {
        return null;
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
