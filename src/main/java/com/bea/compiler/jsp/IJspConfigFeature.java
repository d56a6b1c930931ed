/*
 * Declares a path-based lookup for JSP configuration property sets and a test for JSP files; the
 * property set's flags are boxed Booleans, so each of them may return null.
 */
package com.bea.compiler.jsp;

import java.util.List;

public interface IJspConfigFeature {
    public IJspConfigPropertySet findPropertySet(String path);
    
    public boolean isJspFile(String path);
    
    public interface IJspConfigPropertySet {
        public Boolean getIgnoreEL();
        public Boolean getScriptingInvalid();
        public String getPageEncoding();
        public List getPreludes();
        public List getCodas(); 
        public Boolean getIsXml(); 
    }
}
