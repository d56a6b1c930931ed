package javelin.jsp.tag;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * The scripting variables of a tag that declares them (a tag file's variable directives) rather
 * than computing them in a class of its own.
 */
public class TagExtraInfoEx extends TagExtraInfo
{
    private final TagVariableInfo[] _variables;

    public TagExtraInfoEx(TagVariableInfo[] variables)
    {
        _variables = variables;
    }

    /**
     * A name-from-attribute variable is named by the attribute's value at the tag's use; a missing
     * or request-time value names no variable.
     */
    public VariableInfo[] getVariableInfo(TagData data)
    {
        List<VariableInfo> infos = new ArrayList<VariableInfo>();
        for (TagVariableInfo var : _variables) {
            String name = var.getNameGiven();
            if (var.getNameFromAttribute() != null) {
                Object value = data.getAttribute(var.getNameFromAttribute());
                name = value instanceof String ? (String) value : null;
            }
            if (name != null)
                infos.add(new VariableInfo(name, var.getClassName(), var.getDeclare(), var.getScope()));
        }
        return infos.toArray(new VariableInfo[0]);
    }
}
