/*
 * Declares read access to what a JSP page's directives settle: page attributes, imports, the tag
 * library map, encoding, and the EL and scripting switches. IDirectiveInfo pairs a directive's
 * token stream with its include info. setOmitXmlDeclaration and addMappedFunctions are the only
 * methods that take input to change state.
 */
package com.bea.languages.jsp;

import com.bea.compiler.ITokenStream;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.languages.IIncludeInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IJspDirectives 
{
    public static interface IDirectiveInfo
    {
        public ITokenStream getTokenStream();
        public IIncludeInfo getIncludeInfo();	    
    }

	public boolean isTagFile();
	
	public ITagLibraryFeature.ITagFileInfoEx getTagFileInfo(); 
	
    public IDirectiveInfo getExtends();

    /**
     * Returns an array of IDirectiveInfo, with one token stream and one include info per entry.
     */
    public IDirectiveInfo[] getImports();

    public String[] getSourceDependencies();

    public boolean isSessionAware();

    public int getBufferSize();

    public boolean isAutoFlushed();

    public boolean isThreadSafe();

    public String getInfo();

    public boolean isErrorPage(); 

    public String getErrorPage();

    public String getContentType();

    public String getPageEncoding();

    // get map of tag library imports

    public Map getTagLibraries();
    
    public boolean isELIgnored();
    
    //
    //	"Element" attributes which can be included in any directive as xmlns:jsp and jsp:property
    //
    public Map 	getElementAttributes();
    
    public boolean getOmitXmlDeclaration(); 
    public void setOmitXmlDeclaration(boolean omit);

    public boolean isScriptingInvalid();
    
    // true if this page is an XML document.
    public boolean isXMLDocument();

    /**
     * Takes a Set, but getMappedFunctions returns a List, so the collection type changes between
     * adding and reading; both are raw types.
     */
    public void addMappedFunctions( Set functions );

    public List getMappedFunctions();

    public boolean containsNameFromAttributes();

    public List getOutputActions();
}
