package com.bea.wlw.filesystem;

import java.net.URI;

public interface IFile
{
    public URI getURI();

    /**
     * The path relative to the web root, with a leading '/'.
     */
    public String getDisplayPath();

    public boolean exists();

    public boolean isDirectory();
}
