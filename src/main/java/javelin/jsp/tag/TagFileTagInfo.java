package javelin.jsp.tag;

import com.bea.compiler.jsp.ITagLibraryFeature.ITagFileInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagLibInfoEx;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A tag implemented by a tag file. It is its own tag-file entry: the tag file's directives fill
 * it while the file is parsed, and its library answers with it once it is merged.
 */
public class TagFileTagInfo extends TagInfoEx implements ITagFileInfoEx
{
    private final String _path;
    private final URI _tagFile;
    private String _dynamicAttributeMapName;

    /**
     * The same tag file's entries in other libraries, which take this info's content on merge.
     */
    private final List<TagFileTagInfo> _otherEntries = new ArrayList<TagFileTagInfo>();

    /**
     * @param path the tag file's path in the web application or its jar, e.g. "/WEB-INF/tags/a.tag"
     */
    public TagFileTagInfo(String name, String path, URI tagFile, ITagLibInfoEx library)
    {
        super(name, library);
        _path = path;
        _tagFile = tagFile;
        reset();
    }

    /**
     * Back to the defaults of a tag file without directives, so a reparse adds nothing twice.
     */
    public void reset()
    {
        _attributes.clear();
        _variables.clear();
        _bodyContent = "scriptless";
        _displayName = _name;
        _smallIcon = null;
        _largeIcon = null;
        _dynamicAttributes = false;
        _dynamicAttributeMapName = null;
        _tei = null;
    }

    public String getPath()
    {
        return _path;
    }

    /**
     * From now on the tag file's library answers for the tag with the info parsed from it.
     */
    public static void mergeTagInfo(URI tagFile, TagFileTagInfo info)
    {
        ((TagLibInfoEx) info.getTagLibraryEx()).merge(tagFile, info);
        for (TagFileTagInfo other : info._otherEntries)
            other.copyFrom(info);
    }

    public void addOtherEntry(TagFileTagInfo other)
    {
        _otherEntries.add(other);
    }

    /**
     * The parsed content of the same tag file, under this entry's own name and library.
     */
    private void copyFrom(TagFileTagInfo info)
    {
        reset();
        _attributes.addAll(info._attributes);
        _variables.addAll(info._variables);
        _bodyContent = info._bodyContent;
        if (!info._displayName.equals(info._name))
            _displayName = info._displayName;
        _smallIcon = info._smallIcon;
        _largeIcon = info._largeIcon;
        _dynamicAttributes = info._dynamicAttributes;
        _dynamicAttributeMapName = info._dynamicAttributeMapName;
        _tei = info._tei;
    }

    public String getName()
    {
        return _name;
    }

    public URI getTagFile()
    {
        return _tagFile;
    }

    public ITagInfoEx getTagInfoEx()
    {
        return this;
    }

    public String getDynamicAttributeMapName()
    {
        return _dynamicAttributeMapName;
    }

    public void setDynamicAttributeMapName(String attributeName)
    {
        _dynamicAttributeMapName = attributeName;
    }
}
