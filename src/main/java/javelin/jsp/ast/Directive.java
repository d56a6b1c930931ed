package javelin.jsp.ast;

import com.bea.compiler.ITokenStream;

/**
 * A directive written as &lt;%@ ... %&gt;.
 */
public class Directive extends TagElement
{
    public Directive(ITokenStream tokenStream)
    {
        super(tokenStream, null);
    }

    public int getNodeType()
    {
        return 3;
    }
}
