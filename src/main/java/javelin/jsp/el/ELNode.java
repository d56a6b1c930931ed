package javelin.jsp.el;

import java.util.List;
import java.util.Set;

/**
 * The trees of EL expressions (SKELETON).
 */
public class ELNode
{
    public static class Expression
    {
        public void visit(FunctionELParseTreeVisitor visitor)
        {
        }

        public int getNodeType()
        {
            return 0;
        }

        public void setFunctions(Set functions)
        {
        }
    }

    public static class AttributeExpression extends Expression
    {
        public List expressions;
    }

    public static class AttributeExpressionWrapper extends Expression
    {
        public Expression expression;
    }
}
