package javelin.jsp.ast;

import com.bea.languages.IIncludeInfo;

import javelin.jsp.JspLangNode;

/**
 * A node for template text.
 */
public class Template extends JspNode
{
    /**
     * Set for text that does not count as output, such as whitespace between elements of a JSP document.
     */
    public boolean ignored;

    /**
     * The nested language's tree, or null.
     */
    public JspLangNode node;

    public Template(IIncludeInfo includeInfo)
    {
        super(includeInfo);
    }

    public int getNodeType()
    {
        return 7;
    }
}
