package javelin.jsp.tag;

import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;

/**
 * SKELETON.
 */
public class TagExtraInfoEx extends TagExtraInfo
{
    public TagExtraInfoEx(TagVariableInfo[] variables)
    {
    }
}
