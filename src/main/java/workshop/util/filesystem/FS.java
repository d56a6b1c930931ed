/*
 * Opens local files through their URI and wraps a java.io.File as an IFile whose display path and
 * toString are the given path, not the real one.
 */
package workshop.util.filesystem;

import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Files of the local file system.
 */
public class FS
{
    public static InputStream getInputStream(IFile file) throws IOException
    {
        // new File(URI) accepts only absolute file: URIs and throws IllegalArgumentException for
        // others.
        return new FileInputStream(new File(file.getURI()));
    }

    /**
     * A file of the local file system under a display path.
     */
    public static IFile getFile(File file, String displayPath)
    {
        return new LocalFile(file, displayPath);
    }

    private static class LocalFile implements IFile
    {
        private final File _file;
        private final String _displayPath;

        LocalFile(File file, String displayPath)
        {
            // Made absolute at construction, so getURI stays the same if the working directory
            // changes later.
            _file = file.getAbsoluteFile();
            _displayPath = displayPath;
        }

        public URI getURI()
        {
            return _file.toURI();
        }

        public String getDisplayPath()
        {
            return _displayPath;
        }

        public boolean exists()
        {
            return _file.exists();
        }

        public boolean isDirectory()
        {
            return _file.isDirectory();
        }

        public String toString()
        {
            return _displayPath;
        }
    }
}
