/*
 * A childless parse-tree node for a comment; getNodeType returns 8, and includeInfo goes to
 * JspNode.
 */
package javelin.jsp.ast;

import com.bea.languages.IIncludeInfo;

/**
 * A node for a comment.
 */
public class Comment extends JspNode
{
    public Comment(IIncludeInfo includeInfo)
    {
        super(includeInfo);
    }

    public int getNodeType()
    {
        return 8;
    }
}
