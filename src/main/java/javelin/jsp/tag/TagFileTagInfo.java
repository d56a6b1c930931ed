package javelin.jsp.tag;

import java.net.URI;

/**
 * SKELETON.
 */
public abstract class TagFileTagInfo implements com.bea.compiler.jsp.ITagLibraryFeature.ITagInfoEx
{
    public void reset()
    {
    }

    public String getPath()
    {
        return null;
    }

    public static void mergeTagInfo(URI tagFile, TagFileTagInfo info)
    {
    }
}
