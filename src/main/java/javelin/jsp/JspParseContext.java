package javelin.jsp;

/**
 * The page parse a nested region belongs to.
 */
public class JspParseContext
{
    private final JspParser _parser;

    public JspParseContext(JspParser parser)
    {
        _parser = parser;
    }

    public JspParser getParser()
    {
        return _parser;
    }
}
