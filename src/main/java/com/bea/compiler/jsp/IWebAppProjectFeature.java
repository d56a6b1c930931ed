/*
 * Declares a web application project's view of its URI roots, resource lookup, context path,
 * related web app projects and ICPL.
 */
package com.bea.compiler.jsp;

import com.bea.compiler.ICPL;

import java.net.URI;

public interface IWebAppProjectFeature 
{
    public URI[] getRoots();

    public URI[] getVirtualRoots();

    public URI findRoot(String subfolder);

    public URI findResource(String resource);

    public String getContextPath();

    public IWebAppProjectFeature[] getWebAppProjects();

    public ICPL getCPL();
}
