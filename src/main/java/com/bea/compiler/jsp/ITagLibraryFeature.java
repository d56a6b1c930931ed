/*
 * Declares how tag library descriptions are found and read. A caller resolves a library by URI and
 * location, optionally filtered by a source mask, and from the returned ITagLibInfoEx reaches its
 * tags, tag files and their attributes. The views link both ways: ITagInfoEx.getTagLibraryEx leads
 * back to the library, and ITagFileInfoEx.getTagInfoEx leads to a tag description. Library, tag
 * and attribute views each offer getPropertyEx with a string key, next to the PROP_ key constants.
 * Tag and attribute views also carry setters, so their details can be changed after they are
 * returned.
 */
package com.bea.compiler.jsp;

import com.bea.wlw.filesystem.IFile;

import java.beans.PropertyDescriptor;
import java.net.URI;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;

import javelin.jsp.JspTagLibraryFeature;

public interface ITagLibraryFeature 
{
	public static final String URI_STANDARD_LIBRARY = "http://java.sun.com/JSP/Page"; //$NON-NLS-1$

	public static final String URI_HTML_LIBRARY = "http://www.bea.com/workshop/jsp-tags-html-1.0"; //$NON-NLS-1$
	
	public static final String URI_DIRECTIVES = "http://www.bea.com/workshop/jsp-directives-1.0"; //$NON-NLS-1$
	
	public static final String URI_CSS_LIBRARY = "http://www.bea.com/workshop/css-tags-1.0"; //$NON-NLS-1$
	
	/**
	 * The LIBRARY_SOURCE values are distinct powers of two, so they combine with bitwise OR into
	 * one int mask. For example, WEB_XML | WEB_INF_LIB is 1 | 4 = 5, and a test such as (mask &
	 * LIBRARY_SOURCE_WEB_INF) != 0 picks out a single source.
	 */
	public static final int LIBRARY_SOURCE_WEB_XML = 1;

	public static final int LIBRARY_SOURCE_WEB_INF = 2;

	public static final int LIBRARY_SOURCE_WEB_INF_LIB = 4;

	public static final int LIBRARY_SOURCE_AD_HOC = 8;
	
	public static final int LIBRARY_SOURCE_TAG_FILE = 16;

	/**
	 * 0x7fffffff sets all 31 low bits, so it includes every LIBRARY_SOURCE flag above (1 through
	 * 16) and any further power of two up to 2^30. It is the largest positive int, so the mask
	 * stays non-negative.
	 */
	public static final int LIBRARY_SOURCE_ALL = 0x7fffffff;

	/**
	 * Unlike the source flags, these are plain codes 0, 1 and 2, not bit values. OR-ing
	 * TAGLIBTAGDIR and XMLNS gives 3, which is no listed code, and TAGLIBURI, being 0, cannot be
	 * detected by a bit test.
	 */
	public static final int LIBRARY_URI_TAGLIBURI = 0;

	public static final int LIBRARY_URI_TAGLIBTAGDIR = 1;

	public static final int LIBRARY_URI_XMLNS = 2;

	public interface ITagInfoEx {
		public static final String PROP_DELETE_WHEN_EMPTY = "deletewhenempty"; //$NON-NLS-1$
	
		public static final String PROP_REQUIRED_PARENT = "requiredparent"; //$NON-NLS-1$
	
		public static final String PROP_REQUIRED_CHILD = "requiredchild"; //$NON-NLS-1$
	
		public static final String PROP_ILLEGAL_ANCESTOR = "illegalancestor"; //$NON-NLS-1$

	    public static final String PROP_TAG_GRAMMAR = "taggrammar"; //$NON-NLS-1$

	    public static final String PROP_BODYCONTENT_PREF = "bodycontent-pref"; //$NON-NLS-1$
	
		public static final String PROP_OUTPUT = "output"; //$NON-NLS-1$
	
		public static final String PROP_RENDERER = "renderer"; //$NON-NLS-1$
	
		public static final String PROP_WHITESPACE = "whitespace"; //$NON-NLS-1$
	
		public static final String PROP_DATAPALETTE_DRIVER = "data-palette-driver"; //$NON-NLS-1$
	
		public static final String PROP_NETUIEXPRESSIONINFO = "netuiexpressioninfo"; //$NON-NLS-1$
		
		public static final String PROP_PROPERTYSHEETGENERATOR = "propertysheetgenerator"; //$NON-NLS-1$
		
		public static final String PROP_RESIZER = "resizer"; //$NON-NLS-1$
		
		public static final String PROP_HIDDEN = "hidden"; //$NON-NLS-1$
		
		/**
		 * PROP_HIDDEN and PROP_DEPRECATED carry the same text as the like-named keys in
		 * ITagAttrInfoEx, so the key string alone does not tell a tag property from an attribute
		 * property.
		 */
		public static final String PROP_DEPRECATED = "deprecated"; //$NON-NLS-1$	
	
		public String getTagName();
	
		public String getTagClassName();
	
		public String getBodyContent();
	
	    public String getInfoString(); 
	
	    public String getDisplayName();   
	    
	    public String getSmallIcon(); 
	
	    public String getLargeIcon(); 
	
	    public boolean hasDynamicAttributes();     
	
	    public ITagLibInfoEx getTagLibraryEx();
	
	    public TagExtraInfo getTagExtraInfo();
	
	    public TagVariableInfo[] getTagVariableInfos();
	
	    public ITagAttrInfoEx[] getAttributesEx();

	    public ITagAttrInfoEx[] getAttributesEx(boolean includeHidden); 
	
	    public ITagAttrInfoEx getAttributeEx(String name); 
	
	    public ITagAttrInfoEx getIdAttribute();
	
	    public void setTagExtraInfo(TagExtraInfo tei);
	
	    public void setDisplayName(String name); 
	
	    public void setBodyContent(String bodycontent); 
	
	    public void setHasDynamicAttributes(boolean hasDynamicAttributes);
	
	    public void setSmallIcon(String icon); 
	
	    public void setLargeIcon(String icon);    
	
	    public void addAttribute(ITagAttrInfoEx tagattrinfoex); 
	
	    public void addVariable(TagVariableInfo tag);   
	
	    public void setTagClassName(String name); 
	
	    // returns true if the tag is flagged hidden
	
	    public boolean isHidden(); 
	
	    // returns true if the tag has been declared deprecated
	
	    public boolean isDeprecated();
	
	    /**
	     * Takes a String key, the same type as the PROP_ constants above, and returns a String.
	     * Even flag-like entries such as PROP_HIDDEN therefore come back as text, while isHidden
	     * and isDeprecated give boolean answers.
	     */
	    public String getPropertyEx(String key); 
	}

	/**
	 * Describes one attribute of a tag. Besides the declared type from getTypeName, it keeps an
	 * introspected type name and a java.beans PropertyDescriptor, both of which can be set after
	 * creation.
	 */
	public interface ITagAttrInfoEx {    
	
	    public static final String PROP_CATEGORY = "category"; //$NON-NLS-1$
	
	    public static final String PROP_PROPERTY_CLASS = "propertyclass"; //$NON-NLS-1$
	
	    public static final String PROP_VALIDATION_RULE = "validationrule"; //$NON-NLS-1$
	
	    public static final String PROP_VALIDATION_MESSAGE = "validationmessage"; //$NON-NLS-1$
	
	    public static final String PROP_EXTYPE = "extype"; //$NON-NLS-1$
	
	    public static final String PROP_COMPLETIONHANDLER = "completionhandler"; //$NON-NLS-1$
	
	    public static final String PROP_REFTYPE = "reftype"; //$NON-NLS-1$
	    
	    public static final String PROP_LANGUAGE = "language"; //$NON-NLS-1$
	
	    public static final String PROP_HIDDEN = "hidden"; //$NON-NLS-1$
	    
	    public static final String PROP_DEPRECATED = "deprecated"; //$NON-NLS-1$	
	
	    public String getName();
	
	    public String getTypeName();
	
	    public boolean canBeRequestTime();
	
	    public boolean isRequired();
	
	    public boolean isFragment();
	
	    // returns true if the attribute is flagged hidden
	
	    public boolean isHidden();
	
	    public boolean isDeprecated(); 
	
	    public String getInfoString(); 
	
	    public String getPropertyEx(String key); 
	
	    public String getIntrospectedTypeName();
	
	    public void setIntrospectedTypeName(String name); 
	
	    // tells us if we've introspected typename
	
	    public boolean isIntrospected();
	
	    public void setPropertyDescriptor(PropertyDescriptor pd);
	
	    public PropertyDescriptor getPropertyDescriptor();   
	}

	public interface ITagLibInfoEx 
	{
		public static final String PROP_PALETTE_GENERATOR = "palettegenerator"; //$NON-NLS-1$
		
		public static final String PROP_DATAPALETTE_TAGLIB_DRIVER = "data-palette-taglib-driver"; //$NON-NLS-1$
		
		public static final String PROP_VALIDATOREX = "validatorex"; //$NON-NLS-1$
		
		public String getURI();
		
		public String getPrefixString();
		
		public String getShortName();
		
		public String getReliableURN();
		
		public String getInfoString();
		
		public String getRequiredVersion(); 
		
		public ITagInfoEx[] getTagsEx();
		
		public ITagInfoEx getTagEx(String name);
		
		public ITagFileInfoEx getTagFileEx(String name);
		
		public ITagFileInfoEx[] getTagFilesEx();
		
		public TagLibraryInfo getTagLibraryInfo(); 
		
		public String getPropertyEx(String key); 
		
		public String getLink(String key);
		
		public String getDisplayName();   
		
		public String getSmallIcon(); 
		
		public String getLargeIcon(); 
		
		public String getValidator();
		
		public Map getValidatorInitParameters();
		
		public void addDependency(IFile file);
		
		public Set getDependencies();
		
		public boolean isCaseSensitive();
		
		public void validate(JspTagLibraryFeature.TagLibraryContext context);
	}
	
	

	/**
	 * getTagFile gives the tag file's location as a URI, and getTagInfoEx presents the same tag
	 * through the ITagInfoEx view used for other tags.
	 */
	public interface ITagFileInfoEx 
	{
		public String getName();
		
		public String getPath();
		
		public URI getTagFile();
		
		public ITagInfoEx getTagInfoEx();
		
		//
		// extensions to tagfileinfo
		//
		
		public String getDynamicAttributeMapName();
		
		public void setDynamicAttributeMapName(String attributeName);
	}
	
	public URI getTLDfileLocation(String URI); 

	/**
	 * This overload adds an int mask built from the LIBRARY_SOURCE flags, for example
	 * LIBRARY_SOURCE_ALL to accept every source; the two-argument form takes no mask.
	 */
	public ITagLibInfoEx getTagLibraryInfo(String URI, String location, int mask);

	public ITagLibInfoEx getTagLibraryInfo(String taglibUri, String relativeLocation);
	
	public ITagLibInfoEx[] getTagLibraries();
	
	public ITagLibInfoEx[] getTagLibraries(int mask);
	
	public ITagFileInfoEx getTagFileInfo(URI file, boolean forceReload);
}
