package com.bea.compiler;

/**
 * A project: its class path and the features it offers.
 */
public interface ICPL
{
    public ClassLoader getClassLoader();

    /**
     * The feature object of the given type, or null when the project has none.
     */
    public Object getFeature(Class<?> featureClass);
}
