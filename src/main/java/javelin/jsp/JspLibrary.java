package javelin.jsp;

/**
 * The libraries a code generator resolves tag properties against.
 */
public class JspLibrary
{
    /**
     * A property of a tag handler class.
     */
    public static class Property
    {
    }
}
