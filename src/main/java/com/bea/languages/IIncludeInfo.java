package com.bea.languages;

import com.bea.compiler.ITokenStream;
import com.bea.wlw.filesystem.IFile;

/**
 * A statically included file: its token stream, and where errors in it are reported in the page.
 */
public interface IIncludeInfo
{
    public IFile getFile();

    public ITokenStream getTokenStream();

    public String getDiagnosticMsgID();

    public int getIncludeStartingOffset();

    public int getIncludeEndingOffset();
}
