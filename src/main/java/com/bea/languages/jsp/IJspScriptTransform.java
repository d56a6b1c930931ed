/*
 * Declares the hooks that turn a tokenized JSP page into Java source. setDirectives supplies the
 * page's settings, and add methods, many of them paired as before and after, bracket the page,
 * declarations, service elements, expressions, scriptlets, template text and custom tags.
 * ITransformContext is where generated text goes and where variables, conversions and types are
 * looked up. ITransformTag, ITransformAttribute and ITransformConversion describe the tag,
 * attribute and target type in hand.
 */
package com.bea.languages.jsp;

import com.bea.compiler.ICPL;
import com.bea.compiler.IToken;
import com.bea.languages.ICompositeFileBuilder;
import com.bea.languages.jsptransition.ILangNode;
import com.bea.languages.jsptransition.schema.IQualifiedName;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.TypeDeclaration;

import java.beans.PropertyDescriptor;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.tagext.VariableInfo;

import javelin.jsp.JspLibrary;

public interface IJspScriptTransform
{
    /**
     * Codes 1 to 8 name the eight Java primitive types, 9 names String and 10 names Object. No
     * constant uses 0, and ITransformConversion.getTypeCode also returns an int.
     */
    int TYPE_BOOLEAN = 1;
    int TYPE_BYTE = 2;
    int TYPE_CHAR = 3;
    int TYPE_DOUBLE = 4;
    int TYPE_INT = 5;
    int TYPE_FLOAT = 6;
    int TYPE_LONG = 7;
    int TYPE_SHORT = 8;
    int TYPE_STRING = 9;
    int TYPE_OBJECT = 10;

    /**
     * Describes a custom tag being transformed through boolean kind flags and an alias map.
     * getAliasMap returns the same raw Map type that addActionEmpty, addActionBefore and
     * addActionAfter accept.
     */
    public interface ITransformTag
    {
        public String getName();

        public String getTagClassName();

        public boolean isBody();

        public boolean isTryCatch();

        public boolean isIteration();

        public boolean isSimple();

        public boolean isEmpty();

        public boolean isReusable();

        public Map getAliasMap();
    }

    public interface ITransformConversion
    {
        public int getTypeCode();

        public boolean isPrimitive();

        public boolean isArray();

        public String getTypeName();

        public boolean isStringConvertible();
    }

    


    /**
     * Output side of the transform: append, appendNewline and the brace methods add generated
     * text. The other methods resolve variables, conversions, types and bean properties for the
     * current file.
     */
    public interface ITransformContext
    {
        public ICompositeFileBuilder getCompositeFileBuilder();

        public void append(String value);

        public void addTokens(ITransformAttribute attribute);

        public void appendNewline();

        public void appendOpenCurlyBrace();

        public void appendCloseCurlyBrace();

        // set the output encoding

        public void setEncoding(String value);

        public VariableInfo getVariable(String name);

        public ITransformConversion getConversion(String type);

        public void addVariableSync(int code);

        public void addElementAttributeValue(ITransformAttribute attribute);

        public void addAttributeFragment(ITransformAttribute attribute);

        public void addTagFragment(String helperClassName, Map varmap);

        public ICPL getCPL();

        public IFile getFile();

        /**
         * TypeDeclaration comes from the com.sun.mirror annotation processing API, so resolved
         * types are inspected as source declarations rather than loaded classes. findProperties
         * and findProperty take such a declaration.
         */
        public TypeDeclaration resolveType(String source);

        public Iterator findProperties(TypeDeclaration declaration); 

        public JspLibrary.Property findProperty(TypeDeclaration declaration, String name); 

        // sets the name of the transformed JSP class

        public void setTransformedClassName(String name);
        
        /**
         * Declared as a save and restore pair with no argument or return value, so whatever is
         * saved stays inside the context.
         */
        public void saveCurrentVars();
        
        public void restoreCurrentVars();
    }   

    public interface ITransformAttribute
    {
        public IQualifiedName getParentName();

        public String getName();

        public boolean hasRequestTimeValue();

        public String getValue();

        public boolean isElementAttribute();

        public Object getAttributeInstance();

        public String getType();

        public String getIntrospectedType();

        public boolean isDynamicAttribute();

        public boolean isFragment();

        public boolean isELExpression();

        public PropertyDescriptor getPropertyDescriptor();
    }

    public void setDirectives(IJspDirectives directives);

    public boolean isWellKnown(URI tagLibraryURI);

    public boolean isStartScope(IToken token);

    public boolean isEndScope(IToken token);

    public boolean canReuseTagInstance(IToken token);

    public void addActionEmpty(URI tagLibraryURI, String actionName, Map aliasMap);

    public void addActionBefore(URI tagLibraryURI, String actionName, Map aliasMap);

    public void addActionAfter(URI tagLibraryURI, String actionName, Map aliasMap);

    public void addBeforePage();

    public void addBeforeDeclarations();

    public void addBeforeDeclaration();

    public void addAfterDeclaration();

    public void addAfterDeclarations();

    public void addBeforeServiceElements();

    public void addBeforeExpression();

    public void addAfterExpression();

    public void addBeforeScriptlet();

    public void addAfterScriptlet();

    public void addTemplateDeclare(String value);

    public void addTemplate(String value);

    public void addTagDeclare(ITransformTag tag);

    /**
     * parentTag and hasParent are passed separately, so the caller states whether a parent exists
     * rather than the method relying on parentTag alone.
     */
    public void addTagFunctionCall(ITransformTag tag, ITransformTag parentTag, boolean hasParent);

    public void addTagFunctionBodyTail(ITransformTag tag);

    public void addTagFunctionBodyHeader(ITransformTag tag, ITransformTag parentTag);

    public void addTagInit(ITransformTag tag, ITransformTag parentTag, boolean hasParent);

    public void addTagProperty(ITransformTag tag, ITransformAttribute attribute);

    public void addTagProperty(ITransformTag tag, ITransformAttribute attribute, String text);

    public void addTagBeforeProperty(ITransformTag tag, ITransformAttribute attribute);

    public void addTagAfterProperty(ITransformTag tag, ITransformAttribute attribute);

    public void addTagRelease(ITransformTag tag);

    /**
     * Takes two parent flags, hasParent and hasParentAtReleaseTime, so the parent situation is
     * given both for the present point and for release time.
     */
    public void addTagVariable(ITransformTag tag, String qualifiedName, String baseName, boolean hasParent, boolean hasParentAtReleaseTime);

    public void addTagStartTry(ITransformTag tag);

    public void addTagEndTry(ITransformTag tag);

    public void addTagBefore(ITransformTag tag);

    public void addTagAfter(ITransformTag tag, boolean hasParent);

    public void addAfterServiceElements();

    public void addFragmentHelper(Map fragmentMap);

    public void addAfterPage();

    /**
     * This is the only add method here that returns a value, a String, instead of void.
     */
    public String addTagFragment(ITransformTag tag);

    public void addELEvaluate(String text, ILangNode language, ITransformAttribute attribute);
}
