package javelin.jsp.el;

import java.util.List;
import java.util.Set;

/**
 * The trees of EL expressions. Each node prints as a prefix form, for example
 * "(? (> a 3) 'x' "y")", so a tree's shape can be read at a glance.
 */
public class ELNode
{
    public abstract static class Expression
    {
        /**
         * The functions of this expression that were found in their libraries (XML syntax only).
         */
        private Set _functions;

        /**
         * Hands every function call of this subtree to the visitor. A leaf has none.
         */
        public void visit(FunctionELParseTreeVisitor visitor)
        {
        }

        public abstract int getNodeType();

        public void setFunctions(Set functions)
        {
            _functions = functions;
        }
    }

    /**
     * true, false, null, an integer (Long), a floating number (Double) or a string (its value
     * unescaped); the image is the source text.
     */
    static class Literal extends Expression
    {
        final String _image;
        final Object _value;

        Literal(String image, Object value)
        {
            _image = image;
            _value = value;
        }

        public int getNodeType()
        {
            return 1;
        }

        public String toString()
        {
            return _image;
        }
    }

    static class Identifier extends Expression
    {
        final String _name;

        Identifier(String name)
        {
            _name = name;
        }

        public int getNodeType()
        {
            return 2;
        }

        public String toString()
        {
            return _name;
        }
    }

    /**
     * a.b (the property name) or a[b] (the index expression); the other one is null.
     */
    static class Access extends Expression
    {
        final Expression _object;
        final String _property;
        final Expression _index;

        Access(Expression object, String property, Expression index)
        {
            _object = object;
            _property = property;
            _index = index;
        }

        public int getNodeType()
        {
            return 3;
        }

        public void visit(FunctionELParseTreeVisitor visitor)
        {
            _object.visit(visitor);
            if (_index != null)
                _index.visit(visitor);
        }

        public String toString()
        {
            return _index == null ? "(. " + _object + " " + _property + ")" : "([] " + _object + " " + _index + ")";
        }
    }

    /**
     * The operator is "-", "!" (also for "not") or "empty".
     */
    static class Unary extends Expression
    {
        final String _operator;
        final Expression _operand;

        Unary(String operator, Expression operand)
        {
            _operator = operator;
            _operand = operand;
        }

        public int getNodeType()
        {
            return 4;
        }

        public void visit(FunctionELParseTreeVisitor visitor)
        {
            _operand.visit(visitor);
        }

        public String toString()
        {
            return "(" + _operator + " " + _operand + ")";
        }
    }

    /**
     * The operator is given by its symbol: a word operator such as "div" or "and" becomes "/" or
     * "&&".
     */
    static class Binary extends Expression
    {
        final String _operator;
        final Expression _left;
        final Expression _right;

        Binary(String operator, Expression left, Expression right)
        {
            _operator = operator;
            _left = left;
            _right = right;
        }

        public int getNodeType()
        {
            return 5;
        }

        public void visit(FunctionELParseTreeVisitor visitor)
        {
            _left.visit(visitor);
            _right.visit(visitor);
        }

        public String toString()
        {
            return "(" + _operator + " " + _left + " " + _right + ")";
        }
    }

    static class Conditional extends Expression
    {
        final Expression _test;
        final Expression _then;
        final Expression _else;

        Conditional(Expression test, Expression then, Expression otherwise)
        {
            _test = test;
            _then = then;
            _else = otherwise;
        }

        public int getNodeType()
        {
            return 6;
        }

        public void visit(FunctionELParseTreeVisitor visitor)
        {
            _test.visit(visitor);
            _then.visit(visitor);
            _else.visit(visitor);
        }

        public String toString()
        {
            return "(? " + _test + " " + _then + " " + _else + ")";
        }
    }

    /**
     * A function call prefix:name(args); the prefix is "" for the default namespace.
     */
    static class Call extends Expression
    {
        final String _prefix;
        final String _name;
        final List<Expression> _args;

        Call(String prefix, String name, List<Expression> args)
        {
            _prefix = prefix;
            _name = name;
            _args = args;
        }

        public int getNodeType()
        {
            return 7;
        }

        public void visit(FunctionELParseTreeVisitor visitor)
        {
            visitor.visitFunction(_prefix, _name);
            for (Expression arg : _args)
                arg.visit(visitor);
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder("(").append(_prefix).append(':').append(_name);
            for (Expression arg : _args)
                sb.append(' ').append(arg);
            return sb.append(')').toString();
        }
    }

    /**
     * Literal text of an attribute value, with each "\$" quote resolved to "$".
     */
    static class Text extends Expression
    {
        final String _text;

        Text(String text)
        {
            _text = text;
        }

        public int getNodeType()
        {
            return 8;
        }

        public String toString()
        {
            return '"' + _text + '"';
        }
    }

    /**
     * An attribute value that holds EL: its text parts and wrapped expressions, in order.
     */
    public static class AttributeExpression extends Expression
    {
        public List expressions;

        public int getNodeType()
        {
            return 9;
        }

        public void visit(FunctionELParseTreeVisitor visitor)
        {
            for (Object part : expressions)
                ((Expression) part).visit(visitor);
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder("(attr");
            for (Object part : expressions)
                sb.append(' ').append(part);
            return sb.append(')').toString();
        }
    }

    /**
     * One ${...} of an attribute value; the expression is null when it could not be parsed.
     */
    public static class AttributeExpressionWrapper extends Expression
    {
        public Expression expression;

        public int getNodeType()
        {
            return 16;
        }

        public void visit(FunctionELParseTreeVisitor visitor)
        {
            if (expression != null)
                expression.visit(visitor);
        }

        public String toString()
        {
            return "${" + expression + "}";
        }
    }
}
