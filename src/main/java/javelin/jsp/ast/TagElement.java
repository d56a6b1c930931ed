package javelin.jsp.ast;

import com.bea.compiler.ITokenStream;
import com.bea.languages.IIncludeInfo;

import javelin.jsp.tag.TagNode.Tag;

/**
 * A node written as a tag: an action or a directive.
 */
public abstract class TagElement extends JspParentNode
{
    private final ITokenStream _tagTokenStream;
    private Tag _tag;

    protected TagElement(ITokenStream tagTokenStream, IIncludeInfo includeInfo)
    {
        super(includeInfo);
        _tagTokenStream = tagTokenStream;
    }

    /**
     * The parsed tag, or null when the tag text held none.
     */
    public Tag getTag()
    {
        return _tag;
    }

    public void setTag(Tag tag)
    {
        _tag = tag;
    }

    /**
     * The token stream of the file the tag was read from.
     */
    public ITokenStream getTagTokenStream()
    {
        return _tagTokenStream;
    }
}
