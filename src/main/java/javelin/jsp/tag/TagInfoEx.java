/*
 * Holds one tag's declaration in plain fields that setters fill and getters read back; the fields
 * are package-private so TagFileTagInfo can reset and copy them directly. Attributes and variables
 * keep the order they were added in. The array getters build new arrays from the lists, so a
 * caller changing a returned array leaves this info unchanged.
 */
package javelin.jsp.tag;

import com.bea.compiler.jsp.ITagLibraryFeature.ITagAttrInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagLibInfoEx;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;

/**
 * A tag of a tag library: what its TLD entry or its tag file's directives declare.
 */
public class TagInfoEx implements ITagInfoEx
{
    final String _name;
    final ITagLibInfoEx _library;
    String _tagClass;
    /**
     * The default for a tag declared in a TLD; TagFileTagInfo.reset sets "scriptless" instead.
     */
    String _bodyContent = "JSP";
    String _info;
    String _displayName;
    String _smallIcon;
    String _largeIcon;
    boolean _dynamicAttributes;
    TagExtraInfo _tei;
    /**
     * Final and mutated in place, so subclasses clear and refill these lists rather than replace
     * them.
     */
    final List<TagVariableInfo> _variables = new ArrayList<TagVariableInfo>();
    final List<ITagAttrInfoEx> _attributes = new ArrayList<ITagAttrInfoEx>();

    /**
     * Package-private, so only code in this package, such as TagFileTagInfo, creates tag infos.
     */
    TagInfoEx(String name, ITagLibInfoEx library)
    {
        _name = name;
        _library = library;
    }

    public String getTagName()
    {
        return _name;
    }

    public String getTagClassName()
    {
        return _tagClass;
    }

    public String getBodyContent()
    {
        return _bodyContent;
    }

    public String getInfoString()
    {
        return _info;
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public String getSmallIcon()
    {
        return _smallIcon;
    }

    public String getLargeIcon()
    {
        return _largeIcon;
    }

    public boolean hasDynamicAttributes()
    {
        return _dynamicAttributes;
    }

    public ITagLibInfoEx getTagLibraryEx()
    {
        return _library;
    }

    public TagExtraInfo getTagExtraInfo()
    {
        return _tei;
    }

    public TagVariableInfo[] getTagVariableInfos()
    {
        return _variables.toArray(new TagVariableInfo[0]);
    }

    public ITagAttrInfoEx[] getAttributesEx()
    {
        return getAttributesEx(true);
    }

    /**
     * Hidden attributes are dropped only when includeHidden is false; the no-argument form returns
     * all of them.
     */
    public ITagAttrInfoEx[] getAttributesEx(boolean includeHidden)
    {
        List<ITagAttrInfoEx> list = new ArrayList<ITagAttrInfoEx>();
        for (ITagAttrInfoEx attr : _attributes)
            if (includeHidden || !attr.isHidden())
                list.add(attr);
        return list.toArray(new ITagAttrInfoEx[0]);
    }

    /**
     * Returns the first attribute whose name matches exactly, or null when none does.
     */
    public ITagAttrInfoEx getAttributeEx(String name)
    {
        for (ITagAttrInfoEx attr : _attributes)
            if (attr.getName().equals(name))
                return attr;
        return null;
    }

    /**
     * The attribute that names the tag's scripting variable, by the "id" convention.
     */
    public ITagAttrInfoEx getIdAttribute()
    {
        // Null when the tag declares no attribute named "id".
        return getAttributeEx("id");
    }

    public void setTagExtraInfo(TagExtraInfo tei)
    {
        _tei = tei;
    }

    public void setDisplayName(String name)
    {
        _displayName = name;
    }

    public void setBodyContent(String bodycontent)
    {
        _bodyContent = bodycontent;
    }

    public void setHasDynamicAttributes(boolean hasDynamicAttributes)
    {
        _dynamicAttributes = hasDynamicAttributes;
    }

    public void setSmallIcon(String icon)
    {
        _smallIcon = icon;
    }

    public void setLargeIcon(String icon)
    {
        _largeIcon = icon;
    }

    /**
     * Appends without checking the name, so with a duplicate name getAttributeEx finds only the
     * one added first.
     */
    public void addAttribute(ITagAttrInfoEx tagattrinfoex)
    {
        _attributes.add(tagattrinfoex);
    }

    public void addVariable(TagVariableInfo tag)
    {
        _variables.add(tag);
    }

    public void setTagClassName(String name)
    {
        _tagClass = name;
    }

    /**
     * Neither TLDs nor tag directives carry extension properties, so no tag is hidden or
     * deprecated.
     */
    public boolean isHidden()
    {
        return false;
    }

    public boolean isDeprecated()
    {
        return false;
    }

    /**
     * With no extension properties, every key yields null.
     */
    public String getPropertyEx(String key)
    {
        return null;
    }
}
