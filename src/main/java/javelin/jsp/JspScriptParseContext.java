package javelin.jsp;

/**
 * The context of a script region: whether it is real page script (not an attribute such as
 * import), and whether the script language was already checked by an earlier region.
 */
public class JspScriptParseContext extends JspParseContext
{
    private final boolean _isRealScript;
    private boolean _validatedScript;

    public JspScriptParseContext(JspParser parser, boolean isRealScript)
    {
        super(parser);
        _isRealScript = isRealScript;
    }

    public void setValidatedScript(boolean validatedScript)
    {
        _validatedScript = validatedScript;
    }
}
