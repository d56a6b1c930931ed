/*
 * Value type for prefix:name pairs. equals and hashCode both treat a null qualifier as a case of
 * its own, so they stay consistent and the type works as a map key.
 */
package com.bea.languages.jsp.transition;

import com.bea.languages.jsptransition.schema.IQualifiedName;

/**
 * A name with an optional qualifier (prefix); equal when both parts are equal.
 */
public class JspQualifiedName implements IQualifiedName
{
    private final String _qualifier;
    private final String _name;

    public JspQualifiedName(String qualifier, String name)
    {
        _qualifier = qualifier;
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public String getQualifier()
    {
        return _qualifier;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof JspQualifiedName))
            return false;
        JspQualifiedName other = (JspQualifiedName) o;
        // The name is dereferenced, so it must be non-null; only the qualifier may be null.
        return _name.equals(other._name)
            && (_qualifier == null ? other._qualifier == null : _qualifier.equals(other._qualifier));
    }

    public int hashCode()
    {
        // For example, ("c","out") hashes to "out".hashCode() + 31 * "c".hashCode(), and
        // (null,"out") hashes to "out".hashCode().
        return _name.hashCode() + (_qualifier == null ? 0 : 31 * _qualifier.hashCode());
    }

    public String toString()
    {
        // With no qualifier this is just the name, e.g. "out"; otherwise it is "c:out".
        return _qualifier == null ? _name : _qualifier + ":" + _name;
    }
}
