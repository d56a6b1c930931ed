package javelin.jsp;

import com.bea.compiler.IAst;
import com.bea.compiler.ITokenStream;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.jsptransition.ILangNode;

/**
 * A nested region's tree and the included file it was read from (null for the page's file).
 */
public class JspLangNode implements ILangNode
{
    private final IAst _ast;
    private final IIncludeInfo _include;

    public JspLangNode(IAst ast, IIncludeInfo include)
    {
        _ast = ast;
        _include = include;
    }

    public IAst getAst()
    {
        return _ast;
    }

    public ITokenStream getTokenStream()
    {
        return _ast.getTokenStream();
    }

    public IIncludeInfo getIncludeInfo()
    {
        return _include;
    }
}
