package com.bea.wlw.filesystem.spi;

import com.bea.wlw.filesystem.IFile;

/**
 * The character encoding of a kind of file.
 */
public interface IEncoding
{
    /**
     * The encoding to use for the file in the context.
     */
    public IEncoding getContextEncoding(IFile file, Context context);

    /**
     * Where files live; it may set the encoding of a file.
     */
    public interface Context
    {
        /**
         * The encoding configured for the file, or null.
         */
        public String getEncoding(IFile file);
    }
}
