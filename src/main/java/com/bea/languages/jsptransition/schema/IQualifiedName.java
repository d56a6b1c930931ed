package com.bea.languages.jsptransition.schema;

public interface IQualifiedName
{
    public String getName();

    /**
     * The prefix, or null when the name has none.
     */
    public String getQualifier();
}
