package javelin.jsp.el;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.jsp.tagext.FunctionInfo;

/**
 * Collects the function calls of an EL tree.
 */
public class FunctionELParseTreeVisitor
{
    // In source order, so the parser's checks of the functions report in a stable order.
    private final Set<Function> _functions = new LinkedHashSet<Function>();

    public Set<Function> getFunctions()
    {
        return _functions;
    }

    void visitFunction(String prefix, String name)
    {
        _functions.add(new Function(prefix, name));
    }

    /**
     * A function that an expression calls. Two calls of one function are equal, so each is
     * checked once and the parser can tell equal sets of mapped functions apart from new ones.
     */
    public static class Function
    {
        private final String _namespace;
        private final String _method;
        private FunctionInfo _info;

        Function(String namespace, String method)
        {
            _namespace = namespace;
            _method = method;
        }

        public String getNamespace()
        {
            return _namespace;
        }

        public String getMethod()
        {
            return _method;
        }

        public void setInfo(FunctionInfo info)
        {
            _info = info;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof Function))
                return false;
            Function f = (Function) o;
            return _namespace.equals(f._namespace) && _method.equals(f._method);
        }

        public int hashCode()
        {
            return _namespace.hashCode() * 31 + _method.hashCode();
        }
    }
}
