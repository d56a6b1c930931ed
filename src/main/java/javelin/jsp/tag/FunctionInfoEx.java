/*
 * Holds a tag library function's name, class and signature, and on construction splits the
 * signature into a method name and trimmed parameter type names. getParameters(ClassLoader) turns
 * those names into Class objects, looking up primitive names directly and loading other names, or
 * an array's component type, through the given loader. write and read store and rebuild the
 * instance as three strings in a fixed order, with read re-parsing the signature through the
 * constructor. Equality and hash code depend on the function name alone.
 */
package javelin.jsp.tag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;

import javax.servlet.jsp.tagext.FunctionInfo;

/**
 * Function info that also parses the function signature into a method name
 * and parameter type names.
 */
public class FunctionInfoEx extends FunctionInfo implements Cloneable
{
    private String   methodName;
    private String[] parameters;
    private String   signature;

    public FunctionInfoEx (String name, String klazz, String signature)
    {
        super(name, klazz, signature);
        this.signature = signature;
        parseSignature();
    }

    public String getMethodName()
    {
        return methodName;
    }

    public String[] getParameters()
    {
        return parameters;
    }

    /**
     *  A parameter may be primitive: int, float, etc
     *  or class: java.lang.String
     *  or array:
     *      primitive_class: int[], float[][][]
     *      Class: java.lang.String[][]
     */
    public Class[] getParameters(ClassLoader cl) throws ClassNotFoundException
    {
        // Parameters stay null when the signature has no '(', and this returns an empty array in
        // that case.
        if (parameters == null || parameters.length == 0)
        {
            return new Class[0];
        }

        Class[] params = new Class[parameters.length];
        for (int i = 0; i < parameters.length; i++)
        {
            params[i] = getParameterClass(cl, parameters[i]);
        }

        return params;
    }

    /**
     * Extracts the method name and the parameter type names from the signature.
     */
    private void parseSignature()
    {
        // The method name runs from just after the first space up to '('. For "int add(int, int)"
        // the space is at 3 and '(' at 7, so the name is "add" and the parameters are "int" and
        // "int".
        int start = signature.indexOf(' ');
        if (start < 0)
            start = 0;
        int lbrace = signature.indexOf("(", start);
        if (lbrace < 0)
            return;
        methodName = signature.substring(
            start + 1, lbrace).trim();
        int rbrace = signature.indexOf(")", lbrace);
        // When no ')' follows '(' the method name is still set but the parameter list is empty.
        if (rbrace <= 0)
        {
            parameters = new String[0];
            return;
        }
        String args = signature.substring(lbrace + 1, rbrace);
        if (args.trim().length() == 0)
        {
            parameters = new String[0];
            return;
        }
        String[] params = args.split(",");
        parameters = new String[params.length];
        for (int i = 0; i < params.length; i++)
        {
            parameters[i] = params[i].trim();
        }
    }

    public void write (ObjectOutputStream out) throws IOException
    {
        // read consumes these three objects in the same order, so the two methods must change
        // together.
        out.writeObject(getName());
        out.writeObject(getFunctionClass());
        out.writeObject(getFunctionSignature());
    }

    public static FunctionInfoEx read (ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        String name = (String) in.readObject();
        String clazz = (String) in.readObject();
        String signature = (String) in.readObject();
        return new FunctionInfoEx(name, clazz, signature);
    }

    private static Class getPrimitiveClass (String strType)
    {
        // Returns null for any other name, including "void", and the caller then asks the class
        // loader.
        if ("int".equals(strType))
            return int.class;

        else if ("long".equals(strType))
            return long.class;

        else if ("byte".equals(strType))
            return byte.class;

        else if ("short".equals(strType))
            return short.class;

        else if ("boolean".equals(strType))
            return boolean.class;

        else if ("char".equals(strType))
            return char.class;

        else if ("float".equals(strType))
            return float.class;

        else if ("double".equals(strType))
            return double.class;

        else
            return null;
    }

    private static Class getParameterClass (ClassLoader cl, String param)
        throws ClassNotFoundException
    {
        int idx;
        Class clazz;

        // Taken only when '[' follows at least one character. For "java.lang.String[][]" the
        // component is "java.lang.String" and two brackets are counted.
        if ((idx = param.indexOf('[')) > 0)
        {
            String componentType = param.substring(0, idx);
            Class component = getPrimitiveClass(componentType);
            if (component == null)
            {
                component = cl.loadClass(componentType);
            }

            int count = 0;
            for (int i = idx; i < param.length(); i++)
            {
                if (param.charAt(i) == '[')
                    count++;
            }

            // An array with count zero-length dimensions is created just to obtain its class; for
            // two dimensions over String this is the class of String[][].
            clazz = Array.newInstance(component, new int[count]).getClass();
        }
        else
        {
            clazz = getPrimitiveClass(param);
            // Primitive names are tried first because a class loader does not resolve names such
            // as "int".
            if (clazz == null)
                clazz = cl.loadClass(param);
        }
        return clazz;
    }

    public boolean equals (Object o)
    {
        if (!(o instanceof FunctionInfoEx))
            return false;

        FunctionInfoEx fi = (FunctionInfoEx) o;
        return getName().equals(fi.getName());
    }

    public int hashCode()
    {
        return getName().hashCode();
    }
}
