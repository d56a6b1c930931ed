package javelin.jsp.el;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.jsp.tagext.FunctionInfo;

/**
 * Collects the function calls of an EL tree (SKELETON).
 */
public class FunctionELParseTreeVisitor
{
    private final Set<Function> _functions = new HashSet<Function>();

    public Set<Function> getFunctions()
    {
        return _functions;
    }

    public static class Function
    {
        public String getNamespace()
        {
            return null;
        }

        public String getMethod()
        {
            return null;
        }

        public void setInfo(FunctionInfo info)
        {
        }
    }
}
