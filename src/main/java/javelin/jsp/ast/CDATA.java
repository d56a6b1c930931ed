package javelin.jsp.ast;

/**
 * A CDATA section of a JSP document.
 */
public class CDATA extends JspParentNode
{
    public CDATA()
    {
        super(null);
    }

    public int getNodeType()
    {
        return 9;
    }
}
