/*
 * Builds a JSP parse tree, rooted in a Page, for a page, tag file or XML document. It pulls tokens
 * from a JspScanner and hands each region to a nested language: the tag language for tags and
 * directives, the template language for text, a script language for scripting regions and an EL
 * language for expressions. Two stacks drive the walk. Frames hold the open parent nodes that new
 * nodes are appended to; scanner frames hold one scanner per file, so a static include pushes both
 * and end of file pops them. Directive attributes, tag libraries, encodings and tag-file metadata
 * collect in a DirectiveSet, which later directives read to report repeats and conflicts.
 */
package javelin.jsp;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.jsp.IJspConfigFeature;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagAttrInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagFileInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagLibInfoEx;
import com.bea.languages.IAnalyzer.ILanguageParseEnvironment;
import com.bea.languages.IAnalyzer.ILanguageParseEnvironment.NestedRegion;
import com.bea.languages.IAnalyzer.ITokenStreamBuilder;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.ITransducer;
import com.bea.languages.Language;
import com.bea.languages.jsp.IJspDirectives;
import com.bea.languages.jsp.IJspScriptLanguage;
import com.bea.languages.jsp.IStructureAstNode;
import com.bea.languages.jsp.nestedlang.TextBufferReader;
import com.bea.languages.jsp.transition.JspQualifiedName;
import com.bea.languages.jsptransition.ILangNode;
import com.bea.languages.jsptransition.schema.IQualifiedName;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import javelin.jsp.ast.Action;
import javelin.jsp.ast.CDATA;
import javelin.jsp.ast.Comment;
import javelin.jsp.ast.Declaration;
import javelin.jsp.ast.Directive;
import javelin.jsp.ast.ELExpression;
import javelin.jsp.ast.Expression;
import javelin.jsp.ast.IncludedFile;
import javelin.jsp.ast.JspNode;
import javelin.jsp.ast.JspParentNode;
import javelin.jsp.ast.Page;
import javelin.jsp.ast.Scriptlet;
import javelin.jsp.ast.TagElement;
import javelin.jsp.ast.Template;
import javelin.jsp.el.ELNode;
import javelin.jsp.el.FunctionELParseTreeVisitor;
import javelin.jsp.el.FunctionELParseTreeVisitor.Function;
import javelin.jsp.parserruntime.Symbol;
import javelin.jsp.script.BackCompatPageImportTransducer;
import javelin.jsp.script.PageImportTransducer;
import javelin.jsp.script.QuotingEscapeTransducer;
import javelin.jsp.script.ScriptletEscapeTransducer;
import javelin.jsp.script.XMLSimpleTransducer;
import javelin.jsp.tag.TagAttrInfoEx;
import javelin.jsp.tag.TagExtraInfoEx;
import javelin.jsp.tag.TagFileTagInfo;
import javelin.jsp.tag.TagLanguageX;
import javelin.jsp.tag.TagNode;
import javelin.jsp.tag.TagNode.Attribute;
import javelin.jsp.tag.TagNode.Tag;

import workshop.util.ArraySet;
import workshop.util.filesystem.FS;

/**
 * The class that parses a jsp or jspx file according to the JSP file format
 * specification. It builds a parse tree rooted in a {@link Page} node.
 */
public class JspParser implements IJspActionContext {

    // the following transducers are shared across all parser instances
    static final ITransducer[] s_quoteTransducerELIgnored = {new QuotingEscapeTransducer(true)};
    /**
     * Quoting variant that keeps EL active; getAttributeTransducer picks it for non-XML pages
     * whose isELIgnored setting is false.
     */
    static final ITransducer[] s_quoteTransducerEL = {new QuotingEscapeTransducer(false)};
    /**
     * Applied to every nested region of an XML document: template text, EL, tag attributes and
     * scripting bodies outside CDATA sections.
     */
    static final ITransducer[] s_xmlTransducer = {new XMLSimpleTransducer()};
    /**
     * Used for each page import attribute, unless JspLanguageX.isBackwardCompatible holds for the
     * CPL, in which case the variant below is used.
     */
    static final ITransducer[] s_pageImportTransducer = {new PageImportTransducer()};
    static final ITransducer[] s_backCompatPageImportTransducer = {new BackCompatPageImportTransducer()};
    /**
     * Passed for every <%! %>, <%= %> and <% %> region parsed by parseDeclaration, parseExpression
     * and parseScriptlet.
     */
    static final ITransducer[] s_scriptletTransducer = {new ScriptletEscapeTransducer()};

    /**
     * Cached result of loading the function class of one tag library prefix. addELFunctions loads
     * a class at most once per prefix and, on later EL functions with that prefix, repeats the
     * missing-class diagnostic from this cache.
     */
    private static class NamespaceInfo {
        final String _mappedClass;
        /**
         * The only construction passes a boolean, so this is never null when addELFunctions
         * unboxes it.
         */
        final Boolean _classExistence;


        private NamespaceInfo(String mappedClass, Boolean classExistence) {
            _mappedClass = mappedClass;
            _classExistence = classExistence;
        }
    }

    /**
     * Collects what the directives and the configuration decide for the file being parsed: page
     * attributes, imports, tag libraries, tag-file attributes and variables, and encodings. It is
     * exposed through IJspDirectives; _parse stores it on the Page as page.directives.
     */
    static class DirectiveSet implements IJspDirectives
    {
        /**
         * Names of page or tag directive attributes already seen in any directive of the file.
         * Import is never recorded because it may repeat; any other name seen again is either
         * compared with the stored value or rejected.
         */
        private Set attrs = new ArraySet();

        /**
         * Script language name from a page or tag language attribute. createScriptLanguage looks
         * it up, and parsePageLanguageDirective restores the previous name when the lookup fails.
         */
        private String language = "java";

        /**
         * Script scanning language, created on the first scripting region and reused for every
         * later one. Once it is set, a page language other than java is reported as coming too
         * late.
         */
        private Language nestedLang = null;

        /**
         * Token stream of the extends value; it stays null without an extends attribute, and
         * getExtends then returns null.
         */
        private ITokenStream extendz = null;

        private IIncludeInfo extendsInclude = null;

        /**
         * Raw extends text. A repeated extends attribute with different text is reported; the
         * empty default is only overwritten, never compared, because attrSeen is false on the
         * first occurrence.
         */
        private String extendzName = "";

        /**
         * Set for any .tag or .tagx path, even when the tag library feature gives no tag file
         * info. In that case _tagFileInfo stays null, and tag, attribute and variable directives
         * return without recording anything.
         */
        private boolean _isTagFile;

        private ITagFileInfoEx _tagFileInfo;

        /**
         * Starts from the configuration's ignore-EL flag and can be changed by an isELIgnored
         * attribute. The scanner is told of every change, because it decides whether ${ starts an
         * EL token.
         */
        private boolean _isELIgnored;

        /**
         * Set the first time a non-ignored template text in an XML document, trimmed, starts with
         * <!DOCTYPE and ends with >. After that the check is not repeated.
         */
        protected boolean _containsDoctypeDecl;

        /**
         * Maps each attribute built from a jsp:attribute action to that action, so the attribute's
         * value can later be traced back to the action's body.
         */
        private Map _elementAttributes = new HashMap();

        /**
         * List of sets of EL functions mapped to FunctionInfo in XML documents. addMappedFunctions
         * skips a set equal to one already stored.
         */
        private List mappedFunctions = new ArrayList();

        /**
         * Names declared by variable directives, used to report a variable declared twice. The
         * list is created only when tag file info is found and stays null otherwise.
         */
        private List _tagVariables;

        /**
         * Every name-from-attribute value used in the file; a value used a second time is
         * reported.
         */
        private Set _nameFromAttributes = new ArraySet();

        /**
         * Names declared by attribute directives, used to report duplicates. Like _tagVariables,
         * this list is created only for tag files with tag file info.
         */
        private List _tagAttributes;

        public IDirectiveInfo getExtends()
        {
            if (extendz == null)
                return null;
            // Builds a new DirectiveInfo on each call from the stored token stream and include
            // info.
            return new DirectiveInfo(extendz, extendsInclude);
        }

        /**
         * imports and importsIncludes are parallel lists: index i of both comes from the same
         * import attribute, which getImports relies on.
         */
        private ArrayList<ITokenStream> imports = new ArrayList<ITokenStream>();
        private ArrayList<IIncludeInfo> importsIncludes = new ArrayList<IIncludeInfo>();
        /**
         * Stays null until the first jsp:output action in an XML document; in other documents
         * jsp:output is reported and never stored.
         */
        private List outputActions = null;

        public IDirectiveInfo[] getImports()
        {
            // Pairs each import token stream with the include info at the same index, so an import
            // from an included file keeps its file.
            IDirectiveInfo[] result = new IDirectiveInfo[imports.size()];
            for (int i = 0, size = imports.size(); i < size; i++) {
                result[i] = new DirectiveInfo(imports.get(i), importsIncludes.get(i));
            }
            return result;
        }

        public IIncludeInfo[] getImportIncludes()
        {
            return importsIncludes.toArray(new IIncludeInfo[0]);
        }

        public List getOutputActions()
        {
            return outputActions;
        }

        /**
         * Paths of included files and tag files that this file's output depends on; as a Set it
         * keeps a path added twice only once.
         */
        private Set sourceDependencies = new ArraySet();

        public String[] getSourceDependencies()
        {
            return (String[])sourceDependencies
                .toArray(new String[sourceDependencies.size()]);
        }

        public void addSourceDependency(String relativePath)
        {
            sourceDependencies.add(relativePath);
        }

        private boolean session = true;

        public boolean isSessionAware()
        {
            return session;
        }

        /**
         * Defaults to 8*1024 = 8192. A buffer attribute of none sets 0, and "16kb" sets 16*1024 =
         * 16384.
         */
        private int bufferSize = 8*1024;

        public int getBufferSize()
        {
            return bufferSize;
        }

        private boolean autoFlush = true;

        public boolean isAutoFlushed()
        {
            return autoFlush;
        }

        private boolean isThreadSafe = true;

        public boolean isThreadSafe()
        {
            return isThreadSafe;
        }

        private String info = null;

        public String getInfo()
        {
            return info;
        }

        private boolean isErrorPage = false;

        public boolean isErrorPage()
        {
            return isErrorPage;
        }

        private String errorPage = null;

        public String getErrorPage()
        {
            return errorPage;
        }

        private String contentType = null;

        public String getContentType()
        {
            return contentType;
        }

        private String pageEncoding = null;

        public String getPageEncoding()
        {
            return pageEncoding;
        }

        /**
         * Maps prefix to tag library. The "jsp" and "" prefixes are registered at the start of
         * every jspParse; in non-XML documents, action prefixes are resolved only through this
         * map.
         */
        private Map _taglibs = new HashMap();

        /**
         * Maps prefix to NamespaceInfo, filled by addELFunctions after a function class has been
         * loaded for that prefix.
         */
        private Map _taglibsChecked = new HashMap();

        /**
         * Maps URI to the first library registered with that URI. A later prefix bound to the same
         * URI replaces the prefix entry in _taglibs but not this one.
         */
        public Map _taglibsToValidate = new HashMap();

        /**
         * True only when the root file is XML. An XML include switches only its own scanner; see
         * setXMLDoc.
         */
        private boolean _isXMLDocument;


        /**
         * A null library is skipped, so a failed lookup leaves both maps unchanged. Registering
         * the same prefix again replaces the earlier library under that prefix.
         */
        private void addTagLibrary(ITagLibInfoEx taglib)
        {
            if (taglib != null)
            {
                _taglibs.put(taglib.getPrefixString(), taglib);
                if (! _taglibsToValidate.containsKey(taglib.getURI()))
                    _taglibsToValidate.put(taglib.getURI(), taglib);
            }
        }

        /**
         * A null prefix is not stored, so a later lookup with that prefix finds nothing and the
         * class check is done again.
         */
        private void putCheckedTagLibrary(String prefix, NamespaceInfo nsInfo)
        {
            if (prefix != null) {
                _taglibsChecked.put(prefix, nsInfo);
            }
        }

        private NamespaceInfo getCheckedTagLibrary(String prefix)
        {
            return (NamespaceInfo) _taglibsChecked.get(prefix);
        }

        //------------------------------------------------------------
        // Tag libraries available in this file
        //------------------------------------------------------------

        public Map getTagLibraries()
        {
            return _taglibs;
        }

        public boolean isTagFile()
        {
            return _isTagFile;
        }

        public ITagFileInfoEx getTagFileInfo()
        {
            if ( isTagFile())
                return _tagFileInfo;
            return null;
        }

        public boolean isELIgnored()
        {
            return _isELIgnored;
        }

        public Map getElementAttributes()
        {
            return _elementAttributes;
        }

        /**
         * jspParse writes this field directly, to false, for a non-tag XML document whose root
         * action is not jsp:root. That write does not go through the setter and leaves
         * _omitXmlDeclarationSet unchanged.
         */
        private boolean _omitXmlDeclaration = true;

        private boolean _omitXmlDeclarationSet = false;

        public boolean getOmitXmlDeclaration()
        {
            return _omitXmlDeclaration;
        }

        /**
         * The first call wins; later calls return without changing the value.
         */
        public void setOmitXmlDeclaration(boolean omit)
        {
            if ( _omitXmlDeclarationSet)
                return;
            _omitXmlDeclaration = omit;
            _omitXmlDeclarationSet = true;
        }

        /**
         * Comes only from the configuration. Scriptlets, expressions and declarations, in both
         * standard and XML form, are still parsed when it is set, but each one is reported.
         */
        private boolean _isScriptingInvalid = false;

        public boolean isScriptingInvalid()
        {
            return _isScriptingInvalid;
        }

        public boolean isXMLDocument()
        {
            return _isXMLDocument;
        }

        public void addMappedFunctions(Set functions)
        {
            // contains uses the sets' equals, so a set with the same functions as an earlier one
            // is not stored twice.
            if (! mappedFunctions.contains(functions))
                mappedFunctions.add(functions);
        }

        public List getMappedFunctions()
        {
            return mappedFunctions;
        }


        /**
         * Pairs the token stream of one extends or import value with the include info of the file
         * it came from; null include info means the root file.
         */
        private static final class DirectiveInfo implements IDirectiveInfo
        {
            private final ITokenStream _ts;

            private final IIncludeInfo _include;


            private DirectiveInfo(ITokenStream tokenStream, IIncludeInfo includeInfo)
            {
                _ts = tokenStream;
                _include = includeInfo;
            }

            public ITokenStream getTokenStream()
            {
                return _ts;
            }

            public IIncludeInfo getIncludeInfo()
            {
                return _include;
            }
        }

        public List getTagAttributes() {
		    return _tagAttributes;
	    }

        public List getTagVariables() {
		    return _tagVariables;
	    }

        public boolean containsNameFromAttributes()
        {
            // True once any variable directive has used name-from-attribute.
            return _nameFromAttributes.size() > 0;
	    }
    }

    //------------------------------------------------------------
    // JspParser
    //------------------------------------------------------------

    private final IAst _ast;
    /**
     * Parse environment that runs nested languages over token regions and reads included files.
     */
    private final ILanguageParseEnvironment _env;
    
    /**
     * Stack of node frames; pushed for actions, CDATA sections and include files.
     */
    protected final List<Frame> frames;
    /**
     * One scanner per file being read. Index 0 is the root file and is never popped. The top frame
     * supplies the current scanner, include info and token stream, so these getters follow the
     * file now being scanned.
     */
    protected final List<ScannerFrame> scannerframes;

    /**
     * Stays null until created. _parse creates one from dirset.language if no language attribute
     * did so, and parsePageLanguageDirective sets it back to null when a lookup fails.
     */
    protected IJspScriptLanguage scriptLang;
    /**
     * Chosen from the content type's MIME part by createTemplateLanguage; it may be null when no
     * template language is registered for the MIME type.
     */
    private ILanguage templateLang;
    protected DirectiveSet dirset;

    /**
     * Created together with a fresh template language on the first template text and kept for the
     * rest of the parse.
     */
    private JspTemplateContext templateContext;

    /**
     * Looked up from the CPL on first use and cached. When the CPL has no such feature it stays
     * null, and getTagLibInfo returns null.
     */
    private ITagLibraryFeature tagLibFeature;

    /**
     * Set only for the root file's XML prolog. parsePageEncodingDirective then requires a
     * pageEncoding attribute to equal the prolog encoding.
     */
    private boolean _sawXMLPrologEncoding;

    /**
     * Set when the configuration marks the root file as not XML. A top-level jsp:root is then
     * reported instead of switching the page to XML.
     */
    private boolean _configIsNotXML;

    private String _xmlPrologEncoding;

    /**
     * Declared or default encoding of the root file, found by determineEncoding. readStaticInclude
     * uses it for every non-XML include.
     */
    private String _detectedEncoding;

    JspAnalyzer _analyzer;
    
    /**
     * Set when the root file's end is processed and every open node has been closed. It is cleared
     * again while codas are parsed, so the root's next end finishes the parse.
     */
    private boolean _endOfWholeJsp = false;

    /**
     * Doctype values from jsp:output actions. A later jsp:output with a different value is
     * reported, and the last value seen is kept.
     */
    private String _doctypeSystem = null;
    private String _doctypeRootElement = null;
    private String _doctypePublic = null;

    /**
     * Only sets up the root frames: the Page is both the root parse node and the root structure
     * node, and the root scanner reads the AST's own text buffer with no include info. Nothing is
     * scanned until parse is called.
     */
    public JspParser(JspAnalyzer analyzer, IAst ast, ILanguageParseEnvironment env) {
        _analyzer = analyzer;
        frames = new ArrayList<Frame>(4);
        scannerframes = new ArrayList<ScannerFrame>(4);
        Page page = new Page();
        ITokenStreamBuilder tsBuilder = env.getTokenStreamBuilder(ast.getTokenStream());
        Frame rootFrame = new Frame(page, page, null);
        ScannerFrame rootScannerFrame 
            = new ScannerFrame(new JspScanner(new TextBufferReader(ast.getTokenStream().getTextBuffer()), tsBuilder), null, ast.getTokenStream());
        frames.add(rootFrame);
        scannerframes.add(rootScannerFrame);
        _ast = ast;
        _env = env;
    }
    
    //------------------------------------------------------------
    // parsing
    //------------------------------------------------------------

    /**
     * Parses this jsp file into javelin.jsp.ast nodes.
     */
    public void parse() throws IOException {
        _parse();
        // By the time _parse returns, each include's scanner frame has been popped, so this locks
        // the root file's token stream.
        getTokenStream().setReadOnly();
    }

    private void _parse() throws IOException {
        
        jspParse(); 
        // The walk is done at this point; the results are copied onto the Page.
        Page page = getPage();
        
        // A file with no language attribute still gets a script language here, from the default
        // "java" in dirset.language.
        if (this.scriptLang == null)
            this.createScriptLanguage();
        page.scriptLang = this.scriptLang;

        page.directives = this.dirset;
        page.templateLang = this.templateLang;

        page.taglibs = dirset.getTagLibraries();
        
        if (this.scriptLang == null) {
            return;
        }

        assert !getTokenStream().getDiagnosticList().isReadOnly();
    }

    protected boolean isXMLDocument()
    {
        // Reads the current scanner's flag, so an included file marked XML answers true while it
        // is scanned, even if the root file is not XML.
        return getScanner().isXmlDoc();
    }

    protected void createScriptLanguage()
    {
        // The tag-file variant is used only when tag file info exists; a .tag file outside a tag
        // location falls back to the page script language.
        if (dirset.isTagFile() && dirset.getTagFileInfo() != null)
            this.scriptLang = getTagScriptLanguage(this.dirset.language);
        else
            this.scriptLang = getScriptLanguage(this.dirset.language);
    }

    private void createTemplateLanguage()
    {
        // Default when no contentType is known. Example: "Text/HTML; charset=UTF-8" loses
        // everything from the semicolon and becomes "text/html".
        String mime = dirset.getContentType();
        if (mime == null) {
            mime = "text/html";
        }

        int iSemi = mime.indexOf(";");
        if (iSemi >= 0)
            mime = mime.substring(0, iSemi);
        mime = mime.trim().toLowerCase();

        this.templateLang = getTemplateLanguage(mime);
    }


    public boolean isActionPrefix(String prefix)
    {
        // Only prefixes registered in _taglibs count, meaning the built-in "jsp" and "" plus those
        // from taglib directives. xmlns declarations in XML documents are not in this map.
        return dirset._taglibs.keySet().contains(prefix);
    }

    /**
     * The jsp parser.
     */
    private Page jspParse() throws IOException {
        // Drives the whole walk: set up the directives and configuration, scan preludes, root
        // content and codas, then tidy the tree and finish the tag file. Tokens come from
        // whichever scanner is on top, so included content is added in place.
        Page page = getPage();

        // The scanner calls back into this parser, for example through isActionPrefix.
        getScanner().setActionContext(this);

        {
            // A fresh DirectiveSet is made per parse. It is seeded with the standard action
            // library under "jsp" and the directive library under "", which parseDirective later
            // uses to attach tag info to directives.
            this.dirset = new DirectiveSet();
            this.dirset.addTagLibrary(getTagLibInfo(ITagLibraryFeature.URI_STANDARD_LIBRARY, "jsp", ITagLibraryFeature.LIBRARY_URI_TAGLIBURI, null, null));
            this.dirset.addTagLibrary(getTagLibInfo(ITagLibraryFeature.URI_DIRECTIVES, "", ITagLibraryFeature.LIBRARY_URI_TAGLIBURI, null, null));
        }

        // File configuration from the configuration feature applies.
        IJspConfigFeature config = getConfigFeature();
        // Kept past this block: its preludes are scanned before the main loop and its codas after
        // the root file ends.
        IJspConfigFeature.IJspConfigPropertySet configSet = null;
        if (config != null) {
            configSet = config.findPropertySet(this.getRelativePath());
            if (configSet != null) {
                // Boolean.TRUE.equals treats an unset (null) configuration value as false.
                this.dirset._isELIgnored = Boolean.TRUE.equals(configSet.getIgnoreEL());
                this.dirset._isScriptingInvalid = Boolean.TRUE.equals(configSet.getScriptingInvalid());
                if (configSet.getPageEncoding() != null)
                    this.dirset.pageEncoding = configSet.getPageEncoding();
            }
        }

        // Found once, from the root text. Later includes read with this encoding unless the
        // document is XML.
        _detectedEncoding = determineEncoding();

        // No contentType is known yet, so this first language comes from text/html. parseTemplate
        // creates the language again on the first template text, after earlier page directives
        // have had a chance to set contentType.
        if (this.templateLang == null)
            createTemplateLanguage();

        // Must reach the scanner before the first next_token, or an early ${ would be scanned with
        // the wrong setting.
        getScanner().setELIgnored(dirset._isELIgnored);
        page._taglibFeature = getTagLibraryFeature();

        // May switch the root scanner to XML mode. It runs before the first token for the same
        // reason as the EL flag.
        checkConfigForFile();

        String path = getPath().toString();
        // A tag file is recognised by the extension of its URI string. Even with no tag library
        // feature or no tag file info, the file is still marked as a tag file.
        if ((path.endsWith(".tag") || path.endsWith(".tagx"))) {
            ITagFileInfoEx tfi = null;
            if (tagLibFeature == null)
                tagLibFeature = getTagLibraryFeature();
            if (tagLibFeature != null) {
                if (path.charAt(0) != '/')
                    path = "/" + path;

                // The info comes from the feature for this file's URI. A TagFileTagInfo is reset
                // before this parse's directives add attributes and variables to it.
                tfi = tagLibFeature.getTagFileInfo(getFile().getURI(), true);
                if ( tfi != null ) {
                    if ( tfi.getTagInfoEx() instanceof TagFileTagInfo)
                        ((TagFileTagInfo)tfi.getTagInfoEx()).reset();
                    dirset._tagFileInfo = tfi;
                    // These lists exist only when tag file info was found; attribute and variable
                    // directives return early otherwise, so they never touch null lists.
                    dirset._tagVariables = new ArrayList();
                    dirset._tagAttributes = new ArrayList();
                }
            }
            
            dirset._isTagFile = true;
        }

        if (configSet != null) {
            // Prelude diagnostics are anchored on the first line of the root file. Their scanner
            // frames are pushed before any root token is read, so their content is scanned ahead
            // of the root content.
            ILineInfo li = this.getTokenStream().getAbsoluteLineInfo();
            processImplicitIncludes(page, li.getStartingOffset(0), li.getEndingOffset(0), configSet.getPreludes());
        }

        // Main token loop.
        loop: for (;;) {
            // Always reads from the top scanner frame, which is the file currently being read; end
            // of file pops that frame inside parseEof.
            Symbol sym = getScanner().next_token();
            IToken token = (IToken) sym.value;

            switch (sym.sym) {
            case 0: // end of file
                // Keep parsing after the end of an include file.
                if (parseEof())
                    continue loop;

                // Codas are parsed only after the root file ends. By then parseEof has already
                // closed every unmatched action and CDATA section, so coda content lands at page
                // level. Clearing configSet makes this happen only once. The root file then ends
                // once more, after the codas, and that end finishes the parse.
                if (configSet != null && _endOfWholeJsp) {
                    // Process codas
                    ILineInfo li = this.getTokenStream().getAbsoluteLineInfo();
                    int iLine = Math.max(0, li.getNumLines() - 1);
                    processImplicitIncludes(page, 
                        li.getStartingOffset(iLine), li.getEndingOffset(iLine),
                        configSet.getCodas());
                    configSet = null;
                    _endOfWholeJsp = false;
                    continue loop;
                }
                
                // An include file ended while an action or CDATA section was still open. parseEof
                // has already handed scanning back to the parent file, so the loop goes on.
                if (!_endOfWholeJsp)
                	continue loop;
            	                
                // Now, a little more parse-tree cleanup.

                if (page.getFirstChild() != null) {
                    // The page spans from its first child's first token to its last child's last
                    // token; an empty page keeps its tokens as they were.
                    page.setFirstToken(page.getFirstChild().getFirstToken());
                    page.setLastToken(page.getLastChild().getLastToken());
                }

                // XML-specific tree cleanup.
                if (isXMLDocument()) {

                    // Mark top-level template text as ignored and check for a single root
                    JspNode nodeRoot = null;
                    // Stays 0 when there is no root action, which makes the check further down
                    // treat the page like one whose root is not jsp:root.
                    int rootType = 0;
                    for (Iterator it = page.getChildren().iterator(); it.hasNext(); ) {
                        JspNode node = (JspNode) it.next();
                        // Only direct children of the page are checked: template text (7) is
                        // ignored, the first action (2) is the root, comments (8) are allowed, and
                        // anything else is reported.
                        if (node.getNodeType() == 7) {
                            ((Template) node).ignored = true;
                        } else if (node.getNodeType() == 2) {
                            if (nodeRoot != null)
                                addDiagnostic("jsp.document.toomanyroots", //$NON-NLS-1$
                                        node.getFirstToken(), null, Diagnostic.Severity.ERROR);
                            else {
                                nodeRoot = node;
                                rootType = ((Action) node).getActionType();
                            }
                        } else if (!(node.getNodeType() == 8)) // comment is ok
                            addDiagnostic("jsp.document.elementnotallowed", //$NON-NLS-1$
                                    node.getFirstToken(), null, Diagnostic.Severity.ERROR);
                    }

                    if (nodeRoot == null)
                        addDiagnostic("jsp.document.noroot", page.getLastToken(), null, Diagnostic.Severity.ERROR); //$NON-NLS-1$

                    // Any root other than jsp:root (action type 7) makes a non-tag XML document
                    // emit its XML declaration.
                    if (!dirset.isTagFile() && rootType != 7)
                        dirset._omitXmlDeclaration = false;
                }

                if (dirset.isTagFile()) {
                    if (dirset.getTagFileInfo() == null) {
                        ITokenStream ts = getTokenStream();
                        // Without tag file info, a .tag file is flagged with a warning over its
                        // first line; an empty file has no line to anchor it, so nothing is
                        // reported.
                        if (ts.getAbsoluteLineInfo().getNumLines() > 0)
                            ts.getDiagnosticList().add(
                                0, ts.getAbsoluteLineInfo().getEndingOffset(0), 
                                "jsp.tag-file.illegal-location",
                                null, Diagnostic.Severity.WARNING);
                    }
                    else {
                        ITagInfoEx info = this.getTagFileTagInfo();
                        if (info instanceof TagFileTagInfo) {
                            // Builds the extra info from the variables that variable directives
                            // added, then merges the info into the shared entry for this file's
                            // URI.
                            info.setTagExtraInfo(new TagExtraInfoEx(info.getTagVariableInfos()));
                            TagFileTagInfo.mergeTagInfo(getFile().getURI(), (TagFileTagInfo) info);
                        }
                    }
                }
                break loop;

            case 1:
            case 10:

                // Token kind 1 is reported as a bad token, but it is still turned into template
                // text below, so its characters stay in the tree.
                if (token.getType() == 1)
                    getTokenStream().getDiagnosticList().add(
                            token.getStartingOffset(),
                            token.getEndingOffset(), "jsp.tag.bad-token", //$NON-NLS-1$
                            null, Diagnostic.Severity.ERROR);

                JspNode parent = getTopJspNode();
                // The template records the include info of the file it came from; null means the
                // root file.
                Template template = new Template(getIncludeInfo());
                template.setToken(token);

                //Template text inside an action is parsed accordingly to
                // the action type and in some cases it may become a structure child
                boolean fCDATA = false;
                boolean fAddStructureChild = true;
                int actionType = 0;

                // Text in a CDATA section is judged by the CDATA's parent action. The text itself
                // stays a child of the CDATA node, since addChild uses the frame's top node.
                if (parent.getNodeType() == 9) {
                    parent = (JspNode) parent.getParent();
                    fCDATA = true;
                }
                if (parent instanceof Action) {
                    actionType = ((Action) parent).getActionType();
                }

                // Action types come from parseActionStart. 0 means no enclosing action, 2 an
                // unknown XML element, 7 jsp:root and 8 jsp:attribute; in these, text is template
                // content.
                switch (actionType) {
                //Template text outside scripting actions is parsed by the template language
                case 0:
                case 2:
                case 7:
                case 8:
                    // CDATA text is never handed to the template language. In XML documents,
                    // whitespace-only text is marked ignored. In other documents, parseTemplate
                    // has already added the structure child, so it is not added again.
                    if (!fCDATA){
                        parseTemplate(token, template);
                        if (isXMLDocument()) {
                            template.ignored = isWhitespace(template);
                            if (!template.ignored && !dirset._containsDoctypeDecl){
                                dirset._containsDoctypeDecl = isDoctypeDecl(template);
                            }
                        } else {
                            fAddStructureChild = false;
                        }
                    }
                    break;
                //Scripted actions: declarations, scriptlets and expressions
                case 3:
                case 4:
                case 5:
                    template.node = parseNestedScript(getTokenStream(), token, 0, 0,
                            isXMLDocument() && !fCDATA ? s_xmlTransducer : null, true);
                    break;
                }
        
                // Text inside any other action type (text, body, output and the rest) keeps a null
                // node but is still added to the tree.
                addChild(template, fAddStructureChild);
                break;

            case 2 : {
                // Only the start include info is known here; parseActionEnd(IToken) records the
                // end include info once the end tag is found.
                Action action = new Action(getTokenStream(), getIncludeInfo(), null);
                action.setFirstToken(token);
                // Marked unterminated until a matching end tag, or end of file, closes it. It is
                // added to its parent before parseActionStart, so checkRootTag still sees the
                // enclosing node on top.
                action.setUnterminated(true);
                addChild(action, true);
                parseActionStart(token, action);
                break;
            }

            case 4 : {
                // An empty element starts and ends in the same file, so both include infos are the
                // current one. Start and end are processed one after the other.
                Action action = new Action(getTokenStream(), getIncludeInfo(),
                        getIncludeInfo());
                action.setToken(token);
                action.empty = true;
                addChild(action, true);
                parseActionStart(token, action);
                parseActionEnd(token, action);
                break;
            }

            case 3 : {
                // Finds the open action with the same qualified name, closing any actions left
                // open inside it.
                parseActionEnd(token);
                break;
            }

            case 5 : {
                Comment comment = new Comment(getIncludeInfo());
                comment.setToken(token);
                addChild(comment, true);
                break;
            }

            case 6 : {
                // Added before its attributes are parsed, so an include directive can append the
                // IncludedFile node under this directive.
                Directive dir = new Directive(getTokenStream());
                dir.setToken(token);
                addChild(dir, true);
                parseDirective(token, dir);
                break;
            }

            case 7 : {
                Declaration decl = new Declaration(getIncludeInfo());
                decl.setToken(token);
                // Declarations, expressions and scriptlets are parsed before being added to the
                // tree, unlike actions and directives.
                parseDeclaration(token, decl);
                addChild(decl, true);
                break;
            }

            case 8 : {
                Expression expr = new Expression(getIncludeInfo());
                expr.setToken(token);
                parseExpression(token, expr);
                addChild(expr, true);
                break;
            }

            case 9 : {
                Scriptlet scriptlet = new Scriptlet(getIncludeInfo());
                scriptlet.setToken(token);
                parseScriptlet(token, scriptlet);
                addChild(scriptlet, true);
                break;
            }

           //Special structure tokens to recover for CDATA sections
            //(they correspond to <![CDATA[ and ]]>
            case 11:
                // The CDATA section becomes a frame of its own; tokens up to the end marker are
                // appended to it.
                CDATA cdata = new CDATA();
                cdata.setFirstToken(token);
                cdata.setUnterminated(true);
                addChild(cdata, true);
                pushNode(cdata);
                break;

            case 12:
                // Closes the CDATA frame at the start of the end marker and then takes the marker
                // as the section's last token.
                parseCDataEnd((CDATA)getTopJspNode(), token);
                break;

                case 13 : {
                    ELExpression el = new ELExpression(getIncludeInfo());
                    el.setToken(token);
                    addChild(el, true);
                    parseTemplateEL(token, el);
                    break;
                }

            case 14 : {
                // The scanner emits a prolog token only in XML mode. The prolog is kept in the
                // tree as ignored template text after its encoding has been checked.
                assert isXMLDocument();
                Template prolog = new Template(getIncludeInfo());
                prolog.ignored = true;
                prolog.setToken(token);
                parseXMLProlog(token);
                addChild(prolog, true);
                break;
            }
            }
        }

        return page;
    }

    /**
     * Adds a child to the current node and, if requested, to the structure tree.
     */
    private void addChild(JspNode child, boolean structureToo) {
        // The parse tree always gets the node. The structure tree gets it only when asked and when
        // the top frame has a structure node.
        getTopJspNode().appendChild(child);
        if (structureToo)
            addStructureChild(child);
    }

    private void addStructureChild(JspNode child) {
        // Frames for included files carry no structure node, so nodes added directly under an
        // include stay out of the structure tree.
        IStructureAstNode top = getTopStructureNode();
        if (top != null)
        {
            top.addStructureChild(child);
            child.setStructureParent(top);
        }
    }
    
    private boolean isInclude(JspNode node) {
        return node.getNodeType() == 11;
    }

    /**
     * Ends parsing an include file and resumes parent's parse.
     */
    protected void popStaticInclude() throws IOException {
        // finished parsing a static include
        assert getTopJspNode() instanceof IncludedFile;      
        // The IncludedFile frame is popped here; parseEof's finally block pops the matching
        // scanner frame.
        popFrame();
    }

    /**
     * Handles end of file for the current scanner. It returns true when it popped an include
     * frame, so scanning resumes in the parent file; otherwise it returns false. The finally block
     * pops the current scanner frame unless it is the root. An include that ends inside an open
     * action therefore still hands scanning back to its parent, while the include's node frame
     * stays under the action until parseActionEnd removes it.
     */
    private boolean parseEof() throws IOException {
            
        try {
            // Pop a finished include file; stop at an open action or CDATA section.
            while (true)
            {
                // The root frame alone means nothing remains to pop.
                if (frames.size() <= 1)
                    break;
                
                // Any frame on the stack is the page, an included file, an action or a CDATA
                // section; the assert guards against any other type.
                JspNode top = getTopJspNode(); 
                if (isInclude(top)) {
                    popStaticInclude();
                    return true;
                }
                else if (top.getNodeType() == 2)
                    break;
                else if (top.getNodeType() == 9)
                    break;
                assert false :"unexpected node type: " + top.getNodeType(); //$NON-NLS-1$
            }
    
            // Structure nodes that the template language opened under the top frame are closed at
            // the end of this file's text buffer.
            popStructureChildren(getTextBuffer().getSize());
    
            // Only the root file's end closes every node still open: unmatched actions and CDATA
            // sections are reported, and any remaining include frames are popped.
            if (scannerframes.size() == 1) {
                _endOfWholeJsp = true;        	
                while (frames.size() > 1) {  
                    JspNode top = getTopJspNode();

                    if (top.getNodeType() == 2)
                        // Close action with unmatched start. The end token will be an empty token at eof. 
                        unmatchedActionStart((Action)top, getTextBuffer().getSize());
                    else if (top.getNodeType() == 9)
                        // Close cdata with unmatched start. The end token will be an empty token at eof. 
                        unmatchedCDataStart((CDATA)top, getTextBuffer().getSize());
                    else
                        popFrame();
                }

            }
            return false;
        } finally {
            // Runs on both return paths; the root scanner frame is never popped.
            if (scannerframes.size() > 1)
                popScannerFrame();
        }
    }

    private void parseActionStart(IToken token, Action action)
    {
        // Start tags skip one character at each end; an empty element keeps one extra character at
        // the end for its closing slash.
        switch(token.getType())
        {
        case 2:
            parseNestedTag(action, 1, 1);
            break;
        case 4:
            parseNestedTag(action, 1, 2);
            break;
        default:
            assert false : "bad action first token"; //$NON-NLS-1$
            break;
        }
        Tag tagCurrent = action.getTag();
        // When the tag language gives no tag, the action is left as a childless leaf that is never
        // pushed, so no end tag can match it.
        if (tagCurrent == null)
            return;

        // Check if this is <jsp:root .../
        if ("jsp:root".equals(tagCurrent.nameString)){
            // In a non-XML file, a top-level jsp:root turns the page into an XML document unless
            // the configuration says otherwise. A nested jsp:root is reported here, and again by
            // the check further down.
            if (!isXMLDocument()){
                if (!checkRootTag(action))
                    addDiagnostic("jsp.action.root.invalidlocation", action.getFirstToken(), null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                else if (_configIsNotXML)
                    addDiagnostic("jsp.action.output.not-xml-file", action.getFirstToken(), //$NON-NLS-1$
                                null, Diagnostic.Severity.ERROR);
                else //We got the first jsp:root, thus the page is XML
                    setXMLDoc();
            }
        }

        // Pushed after checkRootTag, which needs the enclosing node on top. From here on, content
        // is appended to this action.
        pushNode(action);

        // The tag name token is passed so that an unknown tag in a known library is reported on
        // the name.
        ITagInfoEx info = getTagInfo(getQualifiedName(tagCurrent.nameString), tagCurrent.name);
        tagCurrent.info = info;
        if (info != null) {
            // Standard actions are mapped to the action types other methods test: scriptlet 4,
            // expression 5, declaration 3, text 1, root 7, directive.* 6, attribute 8, body 9,
            // invoke 12, output 10, element 11. Scripting forms are reported when scripting is
            // invalid.
            if (ITagLibraryFeature.URI_STANDARD_LIBRARY.equals(info.getTagLibraryEx().getReliableURN())) {
                // Standard action
                String strTagName = info.getTagName();
                if (strTagName.equals("scriptlet")) {
                    if (dirset.isScriptingInvalid())
                        addDiagnostic("jsp.config.scripting-invalid", token, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                    action.actionType = 4;
                } else if (strTagName.equals("expression")) {
                    if (dirset.isScriptingInvalid())
                        addDiagnostic("jsp.config.scripting-invalid", token, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                    action.actionType = 5;
                } else if (strTagName.equals("declaration")) {
                    if (dirset.isScriptingInvalid())
                        addDiagnostic("jsp.config.scripting-invalid", token, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                    action.actionType = 3;
                } else if (strTagName.equals("text")) {
                    action.actionType = 1;
                } else if (strTagName.equals("root")) {
                    action.actionType = 7;
                } else if (strTagName.startsWith("directive.")) {
                    action.actionType = 6;
                } else if (strTagName.equals("attribute")) { 
                    action.actionType = 8;
                } else if (strTagName.equals("body")) { 
                    action.actionType = 9;
                } else if (strTagName.equals("invoke")) {
                    action.actionType = 12;
                } else if (strTagName.equals("output")) {
                    //Before checking other attributes, make sure we process xmlDeclaration and doctype
                    for (Attribute attr = tagCurrent.attrs; attr != null; attr = attr.next) {
                        if (attr.name != null) {                            
                            String attrName = attr.getName();
                            String attrValue = attr.getValue();
                            if ("doctype-root-element".equals(attrName)) {
                                if (_doctypeRootElement != null && !_doctypeRootElement.equals(attrValue)) {
                                    addDiagnostic("jsp.action.output.doctype-root-element-duplicated", //$NON-NLS-1$
                                                    attr.getFirstToken(), null, Diagnostic.Severity.ERROR);
                                }
                                _doctypeRootElement = attrValue;
                            } else if ("doctype-system".equals(attrName)) {
                                if (_doctypeSystem != null && !_doctypeSystem.equals(attrValue)) {
                                    addDiagnostic("jsp.action.output.doctype-system-duplicated", //$NON-NLS-1$
                                            attr.getFirstToken(), null, Diagnostic.Severity.ERROR);
                                }
                                _doctypeSystem = attrValue;
                            } else if ("doctype-public".equals(attrName)) {
                                if (_doctypePublic != null && !_doctypePublic.equals(attrValue)) {
                                    addDiagnostic("jsp.action.output.doctype-public-duplicated", //$NON-NLS-1$
                                            attr.getFirstToken(), null, Diagnostic.Severity.ERROR);
                                }
                                _doctypePublic = attrValue;
                            }
                            
                            //We do not check attribute value since it can be a request time expression
                        }
                    }
                    action.actionType = 10;
                    
                    if (!isXMLDocument()) {
                        addDiagnostic("jsp.action.output.not-xml-file", action.getFirstToken(), //$NON-NLS-1$
                                    null, Diagnostic.Severity.ERROR);
                    } else {                    
                        //Keep track of output actions since we need to write them out to the class
                        if (dirset.outputActions == null)
                            dirset.outputActions = new ArrayList();
                        dirset.outputActions.add(action);       
                    }
                   
                } else if (strTagName.equals("element")) {
                    action.actionType = 11;
                }
            } else if (info instanceof TagFileTagInfo) {
                // A custom action backed by a tag file makes that tag file, resolved against the
                // current file, a source dependency.
                dirset.addSourceDependency(resolvePath(((TagFileTagInfo)info).getPath()));
            }
        } else {
            // In an XML document, an element with no known tag is template markup (action type 2).
            // Its attributes are still checked for EL, unless EL is ignored.
            if (isXMLDocument()) {
                action.actionType = 2;

                // Parse EL expressions in attributes.
                for (Attribute attr = tagCurrent.attrs; attr != null; attr = attr.next) {
                    if (attr.name != null && attr.value != null &&
                            !dirset.isELIgnored()) {
                        ILangNode node = parseELAttribute(action, attr.valueString, attr.value, 1, 1);
                        if (node != null){
                            attr.node = node;
                            attr.isELExpr = true;
                        }
                    }
                }
            }
        }

        // jsp:root must sit directly under the page or an included file; deeper nesting is
        // reported.
        if (action.actionType == 7 && 
            action.getParentNode().getNodeType() != 11 && action.getParentNode().getParent() != null )
            addDiagnostic("jsp.action.root.invalidlocation", action.getFirstToken(), null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
        // A TAGDEPENDENT body in a non-XML file puts the scanner into raw mode until
        // parseActionEnd turns it off for this action.
        if (!isXMLDocument() && tagCurrent.info != null && tagCurrent.info.getBodyContent().equalsIgnoreCase("TAGDEPENDENT")) {
            getScanner().setTagDependent(true, tagCurrent.getQualifiedName());
        }
    }

    /**
     * Called before the action is pushed, so the top node is its enclosing node. It returns true
     * only when that node has no parent, meaning the page or an include not yet attached.
     */
    private boolean checkRootTag(JspNode action){
        JspNode topNode = getTopJspNode();

        //<jsp:root> is only allowed as a top-level element
        if (topNode.getParent() != null){
            return false;
        }
        return true;
    }

    /**
     * Checks an EMPTY body against the action's direct children only. Examples: no children gives
     * true; jsp:attribute children only give true; whitespace text alone gives false; whitespace
     * plus a jsp:attribute gives true; any other action, or non-whitespace text, gives false.
     */
    private boolean isBodyEmpty(Action action)
    {
        boolean hasWhitespace = false;
        boolean hasActionAttribute = false;
        for (Iterator it = action.getChildren().iterator(); it.hasNext();) {
            JspNode child = (JspNode)it.next();
            switch (child.getNodeType()) {
            case 2:
                if (((Action)child).getActionType() == 8)
                    hasActionAttribute = true;
                else
                    return false;
                break;

            case 7:
                if (isWhitespace((Template)child)) {
                    hasWhitespace = true;
                    break;
                }

                // falls through if text is not whitespace
            default:
                return false;
            }
        }
        if (hasWhitespace)
            return hasActionAttribute;
        return true;
    }

    /**
     * Only direct children are checked. Nested XML scripting actions (types 3, 4 and 5) fail the
     * check, as do nodes of type 4, 5 or 6, the same three types containsScriptingBody looks for.
     */
    private boolean isBodyScriptless(Action action)
    {
        for (Iterator it = action.getChildren().iterator(); it.hasNext();) {
            JspNode child = (JspNode)it.next();
            switch (child.getNodeType()) {
            case 2:
                int actionType = ((Action)child).getActionType();
                if (actionType  == 3 || actionType  == 4 || actionType  == 5)
                    return false;
                break;

            case 4:
            case 5:
            case 6:
            return false;
            }
        }
        return true;
    }

    /**
     * After the action's frame is popped, frames of included files that ended while the action was
     * open can be left on top. They are popped until the top include belongs to the file being
     * scanned.
     */
    private void parseActionEnd(Action action, int offset)
    {
        popNode(action, offset);

        while(isInclude(getTopJspNode()) && ((IncludedFile)getTopJspNode())._includeInfo != (getIncludeInfo()))
        {
            popFrame();
        }

    }

    /**
     * Ends the CDATA's frame, and any frames left open inside it, at the start of the end marker.
     */
    private void parseCDataEnd(CDATA cdata, IToken token){
        popNode(cdata, token.getStartingOffset());
        if (token != null){
            cdata.setLastToken(token);
            cdata.setUnterminated(false);
        }
    }

    /**
     * Runs body-content checks and the action-specific end handling while the action is still on
     * top. Then it pops the action and does the steps that need the enclosing frame.
     */
    private void parseActionEnd(IToken token, Action action) throws IOException
    {
        Tag tag = action.getTag();
        if (tag != null && tag.info != null) {
            // The body is checked against the tag's declared body content. A TAGDEPENDENT action
            // has its raw scanning mode switched off here.
            String bodyContent = tag.info.getBodyContent();
            if (bodyContent != null) {
                if (bodyContent.equalsIgnoreCase("TAGDEPENDENT")) { //$NON-NLS-1$
                    getScanner().setTagDependent(false, null);
                } else if (bodyContent.equalsIgnoreCase("EMPTY")) { //$NON-NLS-1$
                    if (!isBodyEmpty(action))
                        addDiagnostic("jsp.action.body-not-empty", tag.name, //$NON-NLS-1$
                                null, Diagnostic.Severity.ERROR);
                } else if (bodyContent.equalsIgnoreCase("SCRIPTLESS")) { //$NON-NLS-1$
                    if (!isBodyScriptless(action))
                        addDiagnostic("jsp.action.body-not-scriptless", tag.name, //$NON-NLS-1$
                                null, Diagnostic.Severity.ERROR);
                }
            }


            // XML-form directives are applied when their action ends, through the same methods
            // that handle the <%@ %> forms.
            if (action.actionType == 6) {
                // directive.page, directive.tag, etc.
                if ("directive.page".equals(tag.info.getTagName())) {
                    parsePageDirective(action);
                } else if ("directive.tag".equals(tag.info.getTagName())) {
                    parseTagDirective(action);
                } else if ("directive.attribute".equals(tag.info.getTagName())) {
                    parseAttributeDirective(action);
                } else if ("directive.variable".equals(tag.info.getTagName())) {
                    parseVariableDirective(action);
                }
            }

            if (action.getActionType() == 8) {
               // Runs before the pop: findCurrentParent relies on this jsp:attribute action still
               // being the top node.
               createElementAttribute(action);
            }

            // Attributes not already parsed as EL are parsed now that the tag info is known.
            parseAttributeLanguages(action);
            
        }

        action.setUnterminated(false);
        action.setLastToken(token);

        // The include directive is handled after the pop, so the included file's frame goes on the
        // enclosing frame and not on the closed directive.
        parseActionEnd(action, token.getStartingOffset());

        if ( action.actionType == 6) {
            if ("directive.include".equals(tag.info.getTagName()))
                parseIncludeDirective(action);
        }
        
        // In XML documents, template text directly before or after an EL expression is no longer
        // ignored, even if it is only whitespace, so the spacing around the EL value is kept.
        if(isXMLDocument()){
            JspNode preNode = null;
            for (JspNode node = action.getFirstChild(); node != null;
                 node = node.getNextSibling()) {
                if (node instanceof ELExpression) {
                    if (preNode != null && preNode.getNodeType() == 7)
                        if (((Template)preNode).ignored)
                            ((Template)preNode).ignored = false;

                    JspNode nextNode = node.getNextSibling();
                    if (nextNode != null && nextNode.getNodeType() == 7)
                        if (((Template)nextNode).ignored)
                            ((Template)nextNode).ignored = false;
                }
                preNode = node;
            }
        }
    }


    //------------------------------------------------------------
    // Parse attributes node to find the language attribute value
    //------------------------------------------------------------
    private void parseAttributeLanguages(Action action) {
        // Only called when tag.info is non-null. Attributes that already have a node, such as EL
        // parsed earlier for XML elements, are skipped.
        Tag tag = action.getTag();

        for (Attribute attr = tag.attrs; attr != null;  attr = attr.next)
            if (attr.name != null && attr.value != null && attr.node == null) {

                String name = attr.getName();
                ITagAttrInfoEx attrInfo = tag.info.getAttributeEx(name);
                ILangNode node = null;
                if (!dirset.isELIgnored()) {
                    node = parseELAttribute(action, attr.valueString, attr.value, 1, 1);
                }
                if (node != null){
                    attr.node = node;
                    attr.isELExpr = true;
                    // EL in an attribute whose declaration forbids request-time values is
                    // reported, but the EL node is still kept.
                    if (attrInfo != null && !attrInfo.canBeRequestTime())
                        addDiagnostic("jsp.action.attr.no-request-time", attr.name, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                }
                // A non-EL value is parsed in the language named by the attribute's language
                // property, if any. The closing character is not skipped when the value is
                // unterminated.
                if (node == null && attrInfo != null) {
                    String strLanguage = attrInfo.getPropertyEx(ITagAttrInfoEx.PROP_LANGUAGE);
                    if ( strLanguage != null)
                        attr.node = parseAttributeLanguage(action, strLanguage, attr.value, 1, attr.isUnterminated ? 0 : 1);
                }
            }
    }

    private void parseActionEnd(IToken token) throws IOException
    {

        // End tags skip two characters at the start and one at the end.
        Tag endTag = parseNestedTag(token, 2, 1);

        Action action = findMatch(getQualifiedName(endTag.nameString), token.getStartingOffset());

        // An end tag with no open action of the same name is reported and kept as plain template
        // text.
        if (action == null) {
            addDiagnostic("jsp.action.end.unmatched", endTag.name, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
            Template template = new Template(getIncludeInfo());
            template.setToken(token);
            addChild(template, true);
            return;
        }

        action.setEndIncludeInfo(getIncludeInfo());
        parseActionEnd(token, action);
    }

    /**
     * Cap on how many ancestors findMatch walks; past it, the search ends with no match.
     */
    private static int MAX_BACK = 4096;// maximum number of ancestors searched for a match

    /**
     * Walks up from the top node through parents, comparing qualified names. When a match is
     * found, every action opened inside it is closed first, at this offset, with an
     * unmatched-start diagnostic. Example: <a:x><a:y></a:x> reports a:y as unmatched and returns
     * a:x.
     */
    private Action findMatch(IQualifiedName name, int offset) {
        int cBack = 0;
        for (JspNode node = getTopJspNode(); node != null; node = (JspNode) node.getParent())
        {
        	cBack++;
        	if (cBack > MAX_BACK) {
        		System.out.println("We cannot back track more!!, now till" + MAX_BACK); //$NON-NLS-1$
        		break;
        	}
            
            if (node.getNodeType() == 2) {
                Action action = (Action) node;
                Tag tag = action.getTag();
                if (getQualifiedName(tag.nameString).equals(name)) {
                    for (JspNode unmatched = getTopJspNode(); unmatched != node;
                         unmatched = (JspNode) unmatched.getParent())
                        if (unmatched.getNodeType() == 2) {
                            // Each unmatched action is the top node when reached, because closing
                            // the one below it popped that one's frame.
                            assert unmatched == getTopJspNode();
                            unmatchedActionStart((Action) unmatched, offset);
                        }

                    return action;
                }
            }
        }

        return null;
    }

    /**
     * Reports the start tag and pops the action, with any stale include frames. Its end becomes a
     * zero-length fake token at the given offset.
     */
    private void unmatchedActionStart(Action action, int offset)
    {
        addDiagnostic(action, "jsp.action.start.unmatched", null, Diagnostic.Severity.ERROR); //$NON-NLS-1$

        parseActionEnd(action, offset);        //pop

        action.setLastToken(new IStructureAstNode.FakeToken(offset));
    }

    /**
     * Closing at end of file or at an outer end tag leaves the section unterminated, with a fake
     * end token at the offset.
     */
    private void unmatchedCDataStart(CDATA cdata, int offset){
        addDiagnostic("jsp.cdata.start.unmatched",cdata.getFirstToken(), null, Diagnostic.Severity.ERROR);

        popNode(cdata, offset);
        cdata.setLastToken(new IStructureAstNode.FakeToken(offset));
        assert cdata.isUnterminated();
    }

    /**
     * Turns a jsp:attribute action into an attribute of its enclosing action. It uses the name and
     * trim attributes and the parent tag's declaration. It returns silently when there is no
     * usable parent action, parent tag info or name attribute.
     */
    private void createElementAttribute(Action action) {

        JspNode parent = findCurrentParent();
        if (parent == null)
            return;

        boolean trimValue = true;
        boolean canBeRequestTime = false;
        boolean useQNameAsName = false;
        IToken attrName = null;
        ITagAttrInfoEx attrInfo = null;

        // for element/attribute
        if (parent.getNodeType() != 2)
            return;
        Tag parentTag = ((Action) parent).getTag();
        if ( parentTag == null)
            return;
        Tag tag  = action.getTag();
        if ( tag == null)
            return;


        // A null token is passed, so a failed lookup is not reported here.
        ITagInfoEx tagInfo = getTagInfo(getQualifiedName(parentTag.nameString), null);
        if ( tagInfo == null)
            return;

        for (Attribute attr = tag.attrs; attr != null; attr = attr.next) {
            if (attr.name != null)
            {
                String name = attr.getName();
                // The name may be qualified. Its local part selects the declared attribute; an
                // undeclared name is treated as allowing request-time values.
                if ("name".equals(name))
                {
                    IQualifiedName value = getQualifiedName(attr.getValue());
                    attrInfo = tagInfo.getAttributeEx(value.getName());
                    attrName = attr.value;
                    if (attrInfo != null)
                        canBeRequestTime = attrInfo.canBeRequestTime();
                    else
                        canBeRequestTime = true;
                    // inside jsp:element the qualified name is kept; other parents are checked
                    if (((Action) parent).actionType != 11)
                    {
                        for (Attribute attrParent = parentTag.attrs; attrParent != null; attrParent = attrParent.next) {
                            if (attrParent.name != null &&
                                    attrParent.getName().equals(value.getName()))
                            {
                                addDiagnostic("jsp.action.attr.duplicate", attr.name, new Object[] {attr.getValue()}, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                                return;
                            }
                        }
                        // Example: a name of "fmt:value" under a "c:" parent is reported, unless
                        // the parent tag accepts dynamic attributes; a name without prefix is
                        // always accepted.
                        if (value.getQualifier() != null &&
                            !value.getQualifier().equals(getQualifiedName(parentTag.nameString).getQualifier())
                            && !tagInfo.hasDynamicAttributes()) {
                                addDiagnostic("jsp.action.attr.prefix-mismatch", attr.name, null, Diagnostic.Severity.ERROR);  // do not allow for another prefix
                                return;
                        }
                    }
                    else
                        useQNameAsName = true;
                }
                else if ("trim".equals(name))
                    trimValue = Boolean.valueOf(attr.getValue()).booleanValue();
            }
        }

        if (attrName == null)
            return;

        if (action.getFirstChild() != null) {
            // A body of template text only is a static value taken from the first child's first
            // token.
            if (isTemplateBody(action)) {
                IToken value = action.getFirstChild().getFirstToken();
                createElementAttribute(parentTag, action, attrName, value, false, trimValue, useQNameAsName);
            } else {
                // Any other body is a request-time value. That is an error when the declared
                // attribute forbids it, or when a fragment attribute contains scripting.
                if (!canBeRequestTime) { // not rtexpr. Not fragment
                    addDiagnostic("jsp.action.attr.no-request-time", attrName, null, Diagnostic.Severity.ERROR);
                    return;
                }
                if (attrInfo != null && attrInfo.isFragment() && containsScriptingBody(action)){
                    addDiagnostic("jsp.action.attr.no-script-body", attrName, null, Diagnostic.Severity.ERROR);
                    return;
                }
                createElementAttribute(parentTag, action, attrName, null, true, trimValue, useQNameAsName);
                trimElementAttribute(action, trimValue);
            }
        } else {
            // An empty jsp:attribute still creates the attribute, with an empty value string
            // marking it as not specified.
            Attribute attr = createElementAttribute(parentTag, action, attrName, null, true, trimValue, useQNameAsName);
            attr.valueString = ""; // means not specified. Must not be null

        }
    }

     private Attribute createElementAttribute(Tag parentTag, Action action , IToken name, IToken value,
    		                                           boolean rtexpr, boolean trim, boolean useQNameAsName){
    	 // Stores the attribute on the parent tag and maps it to its jsp:attribute action. The
    	 // name is cut to its local part, except for attributes of jsp:element.
    	 Attribute attr = parentTag.addElementAttribute(name, value, rtexpr, trim, isXMLDocument());
    	 if ( !useQNameAsName)
    		 attr.nameString = getQualifiedName(attr.nameString).getName();
         dirset.getElementAttributes().put(attr, action);
         return attr;
     }

    /**
     * Splits at the first colon: "c:out" gives ("c", "out"), "out" gives (null, "out"), and
     * "a:b:c" gives ("a", "b:c").
     */
    public static IQualifiedName getQualifiedName(String fqname){
        int ichColon = fqname.indexOf(":"); //$NON-NLS-1$
        if (ichColon < 0)
            return new JspQualifiedName(null, fqname);
        return new JspQualifiedName(fqname.substring(0, ichColon), fqname.substring(ichColon + 1));
    }


    /**
     * Trims whitespace (#x9 #xA #xD #x20) surrounding the value of the attribute
     */
     private void trimElementAttribute(Action action, boolean trim){
         if (!trim)
             return;

         // Only the first and the last child are checked; whitespace text between other children
         // is kept.
         JspNode child = action.getFirstChild();
         if (child == null)
             return;
         if (child.getNodeType() == 7 && isWhitespace((Template)child))
             ((Template)child).ignored = true;

         child = action.getLastChild();
         if (child.getNodeType() == 7 && isWhitespace((Template)child))
             ((Template)child).ignored = true;
     }

    /**
     * Called while the jsp:attribute action is still the top node, so its parent is the action the
     * attribute belongs to.
     */
    private JspNode findCurrentParent() {
        //Look past the action frame pushed on the stack, which represents the
        // current element/attribute action:
        return (JspNode)getTopJspNode().getParent();
    }

    /**
     * True when every child is template text; an action with no children also gives true.
     */
    private boolean isTemplateBody(JspNode node)
    {
        for (Iterator it = node.getChildren().iterator(); it.hasNext();) {
            JspNode child = (JspNode)it.next();
            if (child.getNodeType() != 7)
                return false;
        }

        return true;
    }

    private boolean containsScriptingBody(JspNode node)
    {
        for (Iterator it = node.getChildren().iterator(); it.hasNext();) {
            JspNode child = (JspNode)it.next();
            int type = child.getNodeType();
            if (type  == 6 || type == 4 || type == 5)
                return true;
        }

        return false;
    }

    /**
     * Non-XML documents resolve prefixes only through taglib directives and the built-ins. XML
     * documents resolve them through the nearest xmlns or xmlns:prefix attribute on an enclosing
     * action within the current file.
     */
    public ITagLibInfoEx getTagLibraryFromPrefix(String strPrefix, IToken start)
    {
        if (!isXMLDocument())
            return (ITagLibInfoEx)dirset._taglibs.get(strPrefix);

        // The empty prefix maps to the default namespace attribute "xmlns"; "c" maps to "xmlns:c".
        String strXMLNSName
            =   "".equals(strPrefix) //$NON-NLS-1$
            ?   "xmlns" : "xmlns:" + strPrefix; //$NON-NLS-1$

        //Scan up the stack of frames (from the innermost one outwards), looking for a definition of
        // the xmlns attribute
        for ( JspNode node = getTopJspNode(); node != null; node = (JspNode)node.getParent())
        {
            //Be careful to stop if the frame belongs to an include file, since the namespace declarations
            // should be confined to the inside of the include file.
            if (isInclude(node)) return null;
            if (node instanceof Action) {
                Action action = (Action) node;
                if (action.getTag() != null) {
                    Tag tag = action.getTag();
                    if (tag != null)
                        for (Attribute attr = tag.attrs; attr != null; attr = attr.next) {
                            // The nearest declaration wins; its URI is resolved in xmlns URI form,
                            // with diagnostics anchored on the start token.
                            if (attr.nameString.equals(strXMLNSName)) {
                                String strURI = attr.valueString;
                                return getTagLibInfo(strURI, strPrefix,
                                         ITagLibraryFeature.LIBRARY_URI_XMLNS, start, start);
                            }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns null when the prefix has no library. A known library without the tag is reported
     * only when a token is given.
     */
    private ITagInfoEx getTagInfo(IQualifiedName name, IToken token) {
        String strPrefix = name.getQualifier();
        ITagLibInfoEx libInfo = getTagLibraryFromPrefix(strPrefix, token);
        ITagInfoEx tagInfo = null;
        if (libInfo != null) {
            tagInfo = libInfo.getTagEx(name.getName());
            if (tagInfo == null) {
                if (token != null) {
                    addDiagnostic("jsp.action.tag.unknown", token, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                }
            }
        }
        return tagInfo;
    }

    /**
     * Creates the parse tree node for a directive.
     */
    private void parseDirective(IToken token, Directive dir)
            throws IOException {
        // Directives skip three characters at the start and two at the end, the lengths of <%@ and
        // %>.
        parseNestedTag(dir, 3, 2);

        Tag tag = dir.getTag();
        if (tag == null) {
            addDiagnostic("jsp.directive.empty", token, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
            return;
        }
        String name = dir.getTag().nameString;

        // Dispatches on the directive name. Attribute, tag and variable directives check for
        // themselves that they are in a tag file.
        if (name.equals("page"))
            parsePageDirective(dir);
        else if (name.equals("taglib"))
            parseTagLibDirective(dir);
        else if (name.equals("include"))
            parseIncludeDirective(dir);
        else if (name.equals("tag"))
            parseTagDirective(dir);
        else if (name.equals("attribute"))
            parseAttributeDirective(dir);
        else if (name.equals("variable"))
            parseVariableDirective(dir);
        else
            addDiagnostic("jsp.directive.unknown", tag.name, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$

        // The directive library registered under "" supplies tag info for the directive, even
        // after an unknown-name diagnostic.
        ITagLibInfoEx taglib = (ITagLibInfoEx) 
            dirset._taglibs.get("");
        if (taglib != null)
            tag.info = taglib.getTagEx(name);
    }

    private void parseDeclaration(IToken token, Declaration decl) {

        if (dirset.isScriptingInvalid())
            addDiagnostic("jsp.config.scripting-invalid", token, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
        // <%! and <%= are three characters and %> is two. When the scanner reports the region as
        // unterminated, no closing characters are skipped. A declaration is still parsed after a
        // scripting-invalid diagnostic.
        decl.node = parseNestedScript(getTokenStream(), token, 3,
                getScanner().isUnterminated() ? 0 : 2, s_scriptletTransducer, true);
    }

    private void parseExpression(IToken token, Expression expr) {

        if (dirset.isScriptingInvalid())
            addDiagnostic("jsp.config.scripting-invalid", token, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
        expr.node = parseNestedScript(getTokenStream(), token, 3, getScanner()
                .isUnterminated() ? 0 : 2, s_scriptletTransducer, true);
    }

    /**
     * Parses a template EL expression: ${...}.
     */
    
    private void parseTemplateEL(IToken token, ELExpression expr) {
        // The whole token is handed to the EL language, with no characters skipped.
        ILangNode node = parseNestedLanguage(getELLanguage(), token, 0, 0);
        ELNode.Expression expression = (ELNode.Expression)
                                node.getAst().getRoot();
        // Functions named in the expression are looked up against tag libraries, which may add
        // missing-class diagnostics and, in XML, mapped FunctionInfos.
        if (expression != null) {
            FunctionELParseTreeVisitor visitor = new FunctionELParseTreeVisitor();
            expression.visit(visitor);
            Set<FunctionELParseTreeVisitor.Function> functions = visitor.getFunctions();
            addELFunctions(expression, functions, token);
        }

        expr.node = node;
    }

    /**
     * Creates the parse tree node for a scriptlet.
     */
    private void parseScriptlet(IToken token, Scriptlet scriptlet) {

        if (dirset.isScriptingInvalid())
            addDiagnostic("jsp.config.scripting-invalid", token, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
        // A scriptlet skips two characters at the start (<%) and two at the end unless
        // unterminated.
        scriptlet.node = parseNestedScript(getTokenStream(), token, 2, getScanner().isUnterminated() ? 0 : 2, s_scriptletTransducer, true);
    }

    protected JspTemplateContext createTemplateContext(ILanguage lang)
    {
        // Protected factory, so the template context can be replaced without touching
        // parseTemplate.
        return new JspTemplateContext(this, lang);
    }


    /**
     * Creates a parse tree node for a template region of the JSP file.
     */
    private void parseTemplate(IToken token, Template template) {

        // The first template text creates both the language and its context, using whatever
        // contentType has been set so far. Later page directives that change contentType no longer
        // affect them.
        if (this.templateContext == null){
            createTemplateLanguage();
            this.templateContext = createTemplateContext(this.templateLang);
        }
        IIncludeInfo include = getIncludeInfo();

        if (this.templateLang == null)
            template.node = null;
        else
        {
            // The region covers the whole token. XML documents apply the XML transducer; other
            // documents leave the text untransformed.
            NestedRegion nestedReg
                = _env.setNestedRegion(this.templateLang, 
                                       token, 
                                       getTokenStream(), 
                                       0, 
                                       token.getSize(), 
                                       isXMLDocument() ? s_xmlTransducer : ILanguageParseEnvironment.NO_TRANSFORM, 
                                       this.templateContext);
            template.node = createLangNode(nestedReg._ast, include);
        }

        // Empty template results are kept out of the structure tree, but a template with no node
        // is still added.
        if (template.node == null || template.node.getAst().getRoot() != null)
            addStructureChild(template);
    }

    /**
     * Parses a page directive attribute. Records the attribute information in
     * dirset.
     */
    private void parsePageDirective(TagElement dir) {
        // Handles both <%@ page %> and jsp:directive.page. Each attribute goes to its own method,
        // together with whether an earlier page directive already used the same name.
        Tag tag = dir.getTag();

        if (dirset.isTagFile()) {
            addDiagnostic("jsp.directive.page.illegal", dir.getTag().name, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
            return;
        }

        // pageAttrs catches a name repeated within this one directive, which is always an error.
        // dirset.attrs spans the whole file, and each method decides whether a repeat there
        // matches the earlier value. Example: two directives each with language="java" give no
        // error.
        Set pageAttrs = new ArraySet();
        for (Attribute attr = tag.attrs; attr != null; attr = attr.next) {
            if (attr.name != null) {
                String name = attr.getName();

                boolean attrSeen = false;
                if (!name.equals("import")) {
                    attrSeen = dirset.attrs.contains(name);
                    if (pageAttrs.contains(name)) {
                        addRepeatedPageAttributeError(attr);
                        continue;
                    } else {
                        pageAttrs.add(name);
                        dirset.attrs.add(name);
                    }
                }

                // An attribute without a value is reported and not applied.
                if (attr.value == null)
                    addDiagnostic("jsp.directive.attr.null-value", attr.name, //$NON-NLS-1$
                            new Object[] { name }, Diagnostic.Severity.ERROR);
                else {
                    String value = attr.getValue();
                    if (name.equals("language")) {
                        parsePageLanguageDirective(value,attr,attrSeen);
                    }else if (name.equals("extends")){
                        parsePageExtendsDirective(value,attr,dir,attrSeen);
                    }else if(name.equals("import")){
                        parsePageImportDirective(value,attr,dir);
                    }else if(name.equals("session")){
                        parsePageSessionDirective(value,attr,attrSeen);
                    }else if(name.equals("buffer")){
                        parsePageBufferDirective(value,attr,attrSeen);
                    }else if(name.equals("autoFlush")){
                        parsePageAutoFlushDirective(value,attr,attrSeen);
                    }else if(name.equals("isThreadSafe")){
                        parsePageIsThreadSafeDirective(value,attr,attrSeen);
                    }else if(name.equals("info")){
                        parsePageInfoDirective(value,attr,attrSeen);
                    }else if(name.equals("isErrorPage")){
                        parsePageIsErrorPageDirective(value,attr,attrSeen);
                    }else if(name.equals("errorPage")){
                        parsePageErrorPageDirective(value,attr,attrSeen);
                    }else if(name.equals("contentType")){
                        parsePageContentTypeDirective(value,attr,attrSeen);
                    }else if(name.equals("pageEncoding")){
                        parsePageEncodingDirective(value,attr,attrSeen);
                    }else if(name.equals("isELIgnored")){
                        parsePageIsELIgnoredDirective(value,attr,attrSeen);
                    }else if ((!isXMLDocument() || !name.equals("xmlns"))
                         && !name.startsWith("xmlns:")){ //$NON-NLS-1$
                        addDiagnostic("jsp.directive.attr.unknown", attr.name, //$NON-NLS-1$
                                new Object[] { name }, Diagnostic.Severity.ERROR);
                    }
                }
            }
        }
    }
    
    /**
     * A repeat must name the same language. The new name is tried with createScriptLanguage and
     * rolled back when no language is found.
     */
    private void parsePageLanguageDirective(String value,Attribute attr,boolean attrSeen){
        if (attrSeen){
            if (! dirset.language.equals(value)){
                addRepeatedPageAttributeError(attr);
                return;
            }
        }
        
        // Once the script language is in use, only java may be declared.
        if (dirset.nestedLang != null &&
            ! "java".equals(value)) {
            addDiagnostic("jsp.directive.page.language.too-late", //$NON-NLS-1$
                      attr.value, null, Diagnostic.Severity.ERROR);
            return;
        }
        
        // createScriptLanguage replaces scriptLang, so an unknown name leaves scriptLang null
        // until another language attribute or _parse creates one again.
        String prevValue = dirset.language;
        dirset.language = value;
        createScriptLanguage();
        if (scriptLang == null)
        {
            dirset.language = prevValue;
            addDiagnostic("jsp.directive.page.language.unknown", attr.value,  //$NON-NLS-1$
                    new Object[] { value }, Diagnostic.Severity.ERROR);
        }
    }
        
    /**
     * The value token is parsed as script, skipping one character at each end, or none at the end
     * when unterminated. The resulting token stream and include info become the extends target.
     */
    private void parsePageExtendsDirective(String value,Attribute attr,TagElement dir,boolean attrSeen){
            if (attrSeen){
                if ( ! dirset.extendzName.equals(value)){
                    addRepeatedPageAttributeError(attr);
                    return;
                }
            }
            dirset.extendzName = value;

            JspLangNode parsedNode = parseNestedScript(dir.getTagTokenStream(), attr.value, 1,
                    attr.isUnterminated ? 0 : 1, null, false);
            dirset.extendz = parsedNode.getAst().getTokenStream();
            dirset.extendsInclude = parsedNode.getIncludeInfo();
    

        }
    
    /**
     * Every import attribute adds an entry, with no repeat check; the transducer depends on the
     * back-compat setting.
     */
    private void parsePageImportDirective(String value,Attribute attr,TagElement dir){
    
            ILangNode parsedNode = parseNestedScript(dir.getTagTokenStream(), attr.value, 1,
                                              attr.isUnterminated ? 0 : 1,
                                              JspLanguageX.isBackwardCompatible(getCPL()) ? s_backCompatPageImportTransducer : s_pageImportTransducer,
                                              false);
            dirset.imports.add(parsedNode.getTokenStream());
            dirset.importsIncludes.add(parsedNode.getIncludeInfo());

    
        }
    
    /**
     * An invalid boolean is reported and falls back to the current session setting, which also
     * avoids a false repeat error.
     */
    private void parsePageSessionDirective(String value,Attribute attr,boolean attrSeen){
            boolean session = parseBoolean(value, attr.value, dirset.session);
            if ( attrSeen && dirset.session != session) {
                addRepeatedPageAttributeError(attr);
                return;
            }
            dirset.session = session;
        }
    
    /**
     * Example: "16kb" reads digits "16", 'k' sets the multiplier to 1024, giving 16384. "none"
     * gives 0. A value starting without a digit, or "16x", returns silently without change. int
     * multiplication wraps on very large values.
     */
    private void parsePageBufferDirective(String value,Attribute attr,boolean attrSeen){
            int bufferSize =0;
            if (value.equalsIgnoreCase("none")){
                bufferSize = 0;
                if (! dirset.autoFlush)
                    addDiagnostic("jsp.directive.page.autoFlush-buffer-incompatible", attr.value, null, Diagnostic.Severity.ERROR);
            }
            else{
                String val = value.trim();
                int multiplier = 1;
    
                int i;
                for (i = 0; i < val.length() && Character.isDigit(val.charAt(i)); i++){}
    
                // No digit at the start: the value is left alone, with no diagnostic.
                if (i == 0) return;//invalid value
                if (i < val.length()){
                    char c = val.charAt(i);
                    if (c == 'k' || c =='K')
                        multiplier = 1024;
                    else if (c == 'm' || c =='M')
                        multiplier = 1024 * 1024;
                    else if ( c != ' ')
                        return; // invalid value
    
                    val = val.substring(0, i);
                }
                // An invalid number keeps the current size, unmultiplied.
                int size = parseInteger(val, attr.value, -1);
                // parseInteger fails only when the digits exceed the int range, which gives -1
                // here.
                bufferSize = size < 0 ? dirset.bufferSize : size * multiplier;
            }
            // A repeat must give the same size in bytes: "8kb" after "8192" is accepted.
            if ( attrSeen && dirset.bufferSize != bufferSize) {
                addRepeatedPageAttributeError(attr);
                return;
            }
            dirset.bufferSize = bufferSize;
    
        }
    
    private void parsePageAutoFlushDirective(String value,Attribute attr,boolean attrSeen){
            boolean autoFlush = parseBoolean(value, attr.value, dirset.session);
            if ( attrSeen && dirset.autoFlush != autoFlush) {
                addRepeatedPageAttributeError(attr);
                return;
            }
            dirset.autoFlush = autoFlush;
    
            // autoFlush="false" with a zero buffer is reported here. The reverse order,
            // buffer="none" after autoFlush="false", is reported by the buffer method.
            if (!dirset.autoFlush && dirset.bufferSize == 0)
                addDiagnostic("jsp.directive.page.autoFlush-buffer-zero-length", attr.value, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
        }
    
    private void parsePageIsThreadSafeDirective(String value,Attribute attr,boolean attrSeen){
            boolean isThreadSafe = parseBoolean(value, attr.value, dirset.session);
            if ( attrSeen && dirset.isThreadSafe != isThreadSafe) {
                addRepeatedPageAttributeError(attr);
                return;
            }
            dirset.isThreadSafe = isThreadSafe;
        }
    
    private void parsePageInfoDirective(String value,Attribute attr,boolean attrSeen){
            // A repeat with a different info string is reported and the first value stays.
            if ( attrSeen && ! value.equals(dirset.info)) {
                addRepeatedPageAttributeError(attr);
                return;
            }
            dirset.info = value;
        }
    
    private void parsePageIsErrorPageDirective(String value,Attribute attr,boolean attrSeen){
            boolean isErrorPage = parseBoolean(value, attr.value, dirset.session); //$NON-NLS-1$
            if ( attrSeen && dirset.isErrorPage != isErrorPage) {
                addRepeatedPageAttributeError(attr);
                return;
            }
            dirset.isErrorPage = isErrorPage;
        }
    
    private void parsePageErrorPageDirective(String value,Attribute attr,boolean attrSeen){
            if ( attrSeen && ! value.equals(dirset.errorPage)) {
                addRepeatedPageAttributeError(attr);
                return;
            }
            dirset.errorPage = value;
        }
    
    private void parsePageContentTypeDirective(String value,Attribute attr,boolean attrSeen){
            if ( attrSeen && ! value.equals(dirset.contentType)) { //$NON-NLS-1$
                addRepeatedPageAttributeError(attr);
                return;
            }
            dirset.contentType = value;
        }
    
    /**
     * A second pageEncoding is always an error, even with the same value.
     */
    private void parsePageEncodingDirective(String value,Attribute attr,boolean attrSeen){
    
            if (attrSeen){
                addRepeatedPageAttributeError(attr);
                return;
            }
            // The prolog is checked first: its encoding is also stored as the page encoding.
            if (_sawXMLPrologEncoding && ! _xmlPrologEncoding.equals(value)){
    
                addDiagnostic("jsp.directive.page.encoding.prologdifferent", attr.name, null,Diagnostic.Severity.ERROR); //$NON-NLS-1$
                return;
            }
            // dirset.pageEncoding may already hold the configured encoding or the root prolog's
            // encoding; a different value is reported and not applied.
            if (dirset.pageEncoding != null && !dirset.pageEncoding.equals(value))
            {
                addDiagnostic("jsp.directive.page.encoding.different", attr.name, null,Diagnostic.Severity.ERROR); //$NON-NLS-1$
                return;
            }
            dirset.pageEncoding = value;
        }
    
    /**
     * Changes the scanner's EL mode at once, so ${ after this directive is scanned under the new
     * setting.
     */
    private void parsePageIsELIgnoredDirective(String value,Attribute attr,boolean attrSeen){
            boolean isELIgnored = parseBoolean(value, attr.value, false);
            if ( attrSeen && dirset._isELIgnored != isELIgnored) {
                addRepeatedPageAttributeError(attr);
                return;
            }
            dirset._isELIgnored = isELIgnored;
            getScanner().setELIgnored(dirset._isELIgnored);
        }

    /**
     * Without tokens this is a plain lookup. With tokens, a JspTagLibraryFeature lookup gets the
     * file, start token and diagnostic list, so resolution problems are reported at the directive.
     */
    private ITagLibInfoEx getTagLibInfo(String uri, String prefix, int URIFormat, IToken start, IToken end)
    {
        if (tagLibFeature == null)
            tagLibFeature = getTagLibraryFeature();
        if (tagLibFeature == null)
            return null;
        if (start == null && end == null)
            return tagLibFeature.getTagLibraryInfo(uri, prefix, URIFormat);
        else
            return  ((JspTagLibraryFeature)tagLibFeature).getTagLibraryInfo(
                        uri, prefix, URIFormat,
                        new JspTagLibraryFeature.TagLibraryContext(getFile(), start, getTokenStream().getDiagnosticList()));
    }

    /**
     * Records a tag library type (for custom actions) in dirset.
     */
    private void parseTagLibDirective(TagElement dir) {
        // Collects uri, prefix and tagdir, then resolves and registers a library only for a valid,
        // non-empty prefix with exactly one source; both uri and tagdir given is reported, and the
        // uri lookup is then used.
        Tag tag = dir.getTag();
        String uri = null;
        String prefix = null;
        String tagdir = null;

        for (Attribute attr = tag.attrs; attr != null; attr = attr.next) {
            if (attr.name != null) {
                String name = attr.getName();
                String value = attr.getValue();

                if (attr.value == null)
                    addDiagnostic("jsp.directive.attr.null-value", attr.name, //$NON-NLS-1$
                            new Object[] { name }, Diagnostic.Severity.ERROR);
                else if (name.equals("uri")) {
                    // A repeated uri is reported, and the last value wins; prefix repeats behave
                    // the same way.
                    if (uri != null)
                        addRepeatedAttributeError(attr);
                    uri = value;
                } else if (name.equals("prefix")) {
                    if (prefix != null)
                        addRepeatedAttributeError(attr);
                    // An invalid prefix becomes "", so no library is registered and the directive
                    // library under "" is left alone.
                    if (isValidPrefix(value)) {
                        prefix = value;
                    } else {
                        prefix = ""; //$NON-NLS-1$
                        if (value.length() == 0)
                            addDiagnostic("jsp.directive.taglib.empty-prefix", attr.value, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                        else
                            addDiagnostic("jsp.directive.taglib.invalid-prefix", attr.value, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                    }
                } else if (name.equals("tagdir")) {                             
                    if (isValidTagdir(value)) {
                        tagdir = value;
                    } else {
                        addDiagnostic("jsp.directive.taglib.invalid-tagdir", attr.value, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                    }
                } else {
                    addDiagnostic("jsp.directive.attr.unknown", attr.name, new Object[] { name }, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                }
            }
        }

        /*
         * Semantics check
         */
        if (uri == null && tagdir == null)
            addDiagnostic("jsp.directive.taglib.missing-uri", dir.getTag().name, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$

        if (uri != null && tagdir != null)
            addDiagnostic("jsp.directive.taglib.uri-tagdir-specified", tag.name, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$

        if (prefix == null) {
            addDiagnostic("jsp.directive.attr.missing", //$NON-NLS-1$
                    tag.name, new Object[] { "prefix" }, Diagnostic.Severity.ERROR);
        } else if (prefix.length() > 0) {
            ITagLibInfoEx info = null;
            if (uri != null || tagdir != null) {
                // tagdir and uri lookups use their own URI formats. Only a uri library records
                // this file as a dependency.
                if (uri == null) {
                    info = getTagLibInfo(tagdir, prefix, ITagLibraryFeature.LIBRARY_URI_TAGLIBTAGDIR, tag.name, tag.name);
                } else {
                    info = getTagLibInfo(uri, prefix, ITagLibraryFeature.LIBRARY_URI_TAGLIBURI, tag.name, tag.name);
                    if ( info != null)
                        info.addDependency(getFile());
                }

                if (info != null)
                        dirset.addTagLibrary(info);
            }
        }
    }

    /**
     * Rejects null or empty text, any listed whitespace or punctuation character, and "jsp" in any
     * case. Examples: "c" passes; "my:c" and "JSP" fail.
     */
    private boolean isValidPrefix(String prefix)
    {
        if ( prefix == null || prefix.length() == 0)
            return false;

        int len = prefix.length();
        for (int i = 0; i < len; i++) {
            if (" \t\r\n~!@#$%^&*()+=|;:,/<>?\\{}[]\"`'".indexOf(prefix.charAt(i)) != -1) //$NON-NLS-1$
                return false;
        }

        if ("jsp".equalsIgnoreCase(prefix))
            return false;

        return true;
    }

    /**
     * Requires a case-insensitive /WEB-INF/tags start and an existing directory.
     * "/WEB-INF/tags/util" passes if it exists; "/web-inf/tags" passes the prefix test.
     */
    private boolean isValidTagdir(String tagdir)
    {                       
        if (tagdir == null || tagdir.length() == 0) {
            return false;
        }
        
        final String PREFIX = "/WEB-INF/tags"; //$NON-NLS-1$
        
        if (tagdir.length() < PREFIX.length()) {
            return false;
        }
        
        if (! PREFIX.equalsIgnoreCase(tagdir.substring(0,PREFIX.length()))) {
            return false;
        }

        return directoryExists(tagdir);
    }

    /**
     * Reports on the current file's token stream, which is the include's stream while an include
     * is scanned. A null token drops the diagnostic.
     */
    protected void addDiagnostic(String msg, IToken token, Object[] args, Diagnostic.Severity severity)
    {
        if (token != null)
            getTokenStream().getDiagnosticList().add(token.getStartingOffset(), token.getEndingOffset(), msg, args, severity);
    }
    
    /**
     * Reports on the start tag's name token, or the action's first token when it has no tag. The
     * diagnostic goes to the file where the action began, so a start closed from another file is
     * still reported in its own file.
     */
    protected void addDiagnostic(Action action, String msg, Object[] args, Diagnostic.Severity severity)
    {
        if (action != null) {
            Tag startTag = action.getTag();
            
            IToken token = startTag != null ? startTag.name : action.getFirstToken();
            if (action.getIncludeInfo() != null)
                action.getIncludeInfo().getTokenStream().
                    getDiagnosticList().add
                    (token.getStartingOffset(), token.getEndingOffset(), msg, args, severity);
            else
                this.getRootScannerFrame().getTokenStream().
                    getDiagnosticList().add
                        (token.getStartingOffset(), token.getEndingOffset(), msg, args, severity);
        }
    }
    //------------------------------------------------------------
    // nested languages
    //------------------------------------------------------------

    private JspLangNode createLangNode(IAst ast, IIncludeInfo include)
    {
        return new JspLangNode(ast, include);
    }

    /**
     * Parses a nested region of the JSP file.
     *
     * @param lang
     *            The nested language.
     * @param token
     *            Token to parse from.
     * @param skipStart
     *            Characters to skip at the start of the token for parsing.
     * @param skipEnd
     *            Characters to skip at the end of the token for parsing.
     *
     * @return The parsed ast from the nested language.
     */
    private ILangNode parseNestedLanguage(ILanguage lang, IToken token,
                                          int skipStart, int skipEnd) {

        // An unterminated scanner token has no closing delimiter, so nothing is skipped at the
        // end.
        if (getScanner().isUnterminated())
            skipEnd = 0;

        JspParseContext ctx = new JspParseContext(this);
        // Length of the parsed slice. Example: a 10-character token with skipStart 2 and skipEnd 1
        // parses 7 characters.
        int size = token.getSize() - skipStart - skipEnd;
        
        // Now kick-off the parsing of the nested language.
        IIncludeInfo include = getIncludeInfo();
        NestedRegion nestedReg
            = _env.setNestedRegion(lang, 
                                   token, 
                                   getTokenStream(), 
                                   skipStart, 
                                   size, 
                                   isXMLDocument() ? s_xmlTransducer : ILanguageParseEnvironment.NO_TRANSFORM, 
                                   ctx);

        return createLangNode(nestedReg._ast, include);
    }

    /**
     * Handles <%@ include %> and jsp:directive.include. Only a static file attribute is allowed;
     * the file is resolved, checked and pushed for scanning.
     */
    protected void parseIncludeDirective(TagElement element) throws IOException {
        Tag tag = element.getTag();
        String path = null;
        IToken attrFile = null;
        for (Attribute attr = tag.attrs; attr != null; attr = attr.next) {
            if (attr.name != null) {
                String name = attr.getName();

                if (attr.value == null)
                    addDiagnostic("jsp.directive.attr.null-value", attr.name, new Object[] { name}, Diagnostic.Severity.ERROR);
                else if ( name.equals("file"))
                {
                    // A second file attribute is reported, and the later value is used.
                    if ( path != null)
                        addRepeatedAttributeError(attr);
                    if (attr.isExpr) {
                        addDiagnostic("jsp.action.attr.no-request-time", attr.name, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                        return;
                    }
                    
                    path = attr.getValue();                    
                    attrFile = attr.value;
                } else
                    addDiagnostic("jsp.directive.attr.unknown", attr.name, new Object[] { attr.getName() }, Diagnostic.Severity.ERROR);
            }
        }
        
        if (path == null){
            addDiagnostic("jsp.directive.attr.missing", tag.name, new Object[] { "file" }, Diagnostic.Severity.ERROR);
            return;
        }

        // attrFile is set together with path, so it is non-null here; diagnostics about the file
        // are anchored on the file attribute's value.
        parseStaticInclude(element, path, getTokenStream().getDiagnosticList(), attrFile.getStartingOffset(), attrFile.getEndingOffset());

    }

    /**
     * True when the resolved path equals the root file's relative path or the display path of any
     * include being scanned. Example: a.jsp includes b.jsp, which includes a.jsp again, so the
     * third level is refused.
     */
    private boolean isRecursiveInclude(String fileRelPath)
    {
        if (fileRelPath.equals(getRelativePath()))
        {
            return true;
        }

        for ( int i = 0, n = scannerframes.size(); i < n; i++) {
            ScannerFrame scannerframe = scannerframes.get(i);
            if (scannerframe._includeInfo == null)// root frame has no include info
                continue;

            if (scannerframe._includeInfo.getFile().getDisplayPath().equals(fileRelPath))
                return true;
        }
        
        return false;
    }

    /**
     * Resolves, checks and opens an included file, then pushes a node frame and a scanner frame so
     * the main loop reads it next. It returns the IncludedFile node, or null after a diagnostic; a
     * null parent means an implicit prelude or coda include.
     */
    private JspNode parseStaticInclude(JspParentNode parent, String fileRelPath, DiagnosticList diags, 
                                       int diagnosticStart, int diagnosticEnd) throws IOException {
        String path = resolvePath(fileRelPath);
        
        if (!fileExists(path)){
            diags.add(diagnosticStart, diagnosticEnd,
                      "jsp.directive.include.file-not-found", null, Diagnostic.Severity.ERROR);
            return null;
        }

        if (isRecursiveInclude(path))
        {
            diags.add(diagnosticStart, diagnosticEnd,
                      "jsp.directive.include.cycle", null, Diagnostic.Severity.ERROR);
            return null;            
        }

        // Including a .jsp through a directive only warns; implicit includes are not warned.
        if (path.endsWith(".jsp") && parent != null) {
            diags.add(diagnosticStart, diagnosticEnd, "jsp.directive.include.file-jsp", null, Diagnostic.Severity.WARNING);
        }

        IIncludeInfo includeInfoPrev = getIncludeInfo();
        String diagMsgID;
        int newDiagStart, newDiagEnd;

        // An include made from the root file is reported at its own directive. Nested includes
        // inherit the outermost include's message ID and offsets, so an error deep in the chain is
        // shown at the directive in the root file.
        if (includeInfoPrev == null) {
            diagMsgID = parent == null
                            ? "jsp.directive.implicit.include.errorinfile"
                            : "jsp.directive.include.errorinfile";
            newDiagStart = diagnosticStart;
            newDiagEnd = diagnosticEnd;
        }
        else {
            diagMsgID = includeInfoPrev.getDiagnosticMsgID();
            newDiagStart = includeInfoPrev.getIncludeStartingOffset();
            newDiagEnd = includeInfoPrev.getIncludeEndingOffset();
        }

        IIncludeInfo includeInfo
            = readStaticInclude(path, newDiagStart, newDiagEnd,
                                diagMsgID, includeInfoPrev);
        if (includeInfo == null)
            return null;

        // Implicit includes have no parent yet; processImplicitIncludes attaches them to the page
        // afterwards.
        IncludedFile include = new IncludedFile();
        include._includeInfo = includeInfo;
        if (parent != null)
            parent.appendChild(include);

        // Each included file gets its own scanner over its own text buffer. It gets the current EL
        // setting and the same action context.
        JspScanner scanner = new JspScanner(new TextBufferReader(includeInfo.getTokenStream().getTextBuffer()), 
                                            _env.getTokenStreamBuilder(includeInfo.getTokenStream()));               
        scanner.setActionContext(this);
        scanner.setELIgnored(dirset._isELIgnored);

        //parse include file
        Frame frame = new Frame(include, null, null);
        ScannerFrame scannerframe = new ScannerFrame(scanner, includeInfo);        
        pushFrame(frame);
        pushScannerFrame(scannerframe);
        // Runs after the push, so it tests the included file's configuration and extension and can
        // set only that file's scanner to XML.
        checkConfigForFile();
        
        // record the included file as a source dependency
        dirset.sourceDependencies.add(path);

        return include;
    }

    /**
     * Reads static include file.
     * @return IIncludeInfo
     */
    protected IIncludeInfo readStaticInclude(String path, int diagStart, int diagEnd, String diagMsgID, IIncludeInfo parentInclude) throws IOException {

        // A path with no matching IFile gives null, which parseStaticInclude treats as a silent
        // failure.
        IFile file = getIFileForPath(path);

        if(file == null) {
            return null;
        }

        Reader reader = null;
        InputStream is = null;

        try {
        	is = FS.getInputStream(file);
        	
            JspEncoder encoder = null;
            // XML documents read includes through the jspx encoder's reader; others use the root
            // file's detected encoding for every include.
            if(this.isXMLDocument()) {
                encoder = new JspEncoder.JspxEncoder();
                reader = encoder.getReader(is);
            }else { 
               
                reader = new InputStreamReader(is, _detectedEncoding);
            }
        }
        catch (IOException e) {
            // A stream opened for a reader that could not be made is closed here.
            if (is != null)
                is.close();
            return null;
        }
        
        // The environment builds the include info and its token stream from the reader.
        return _env.readIncludedFile(file, path, reader, getLanguage(), diagStart, diagEnd, diagMsgID, parentInclude);
    }

    /**
     * register implicit includes
     * @param includes
     */
    private void processImplicitIncludes(JspParentNode parent,
                                         int diagnosticStartingOffset, 
                                         int diagnosticEndingOffset,
                                         List includes) throws IOException {
        // Includes are opened last to first, so the first include's frames end up on top and it is
        // scanned first. The nodes are then appended in list order. Example: [p1, p2] opens p2,
        // then p1; p1 is scanned first and appears first in the page.
        if (includes == null)
            return;
        
        DiagnosticList diags = getTokenStream().getDiagnosticList();
        ArrayList<JspNode> listIncludes = new ArrayList<JspNode>();
        
        // Parsed in reverse order so that the frame stack scans them in list order.
            
        for (int i = includes.size() - 1; i >= 0; i--) {
            String fileName = (String)includes.get(i);
            JspNode includeNode = parseStaticInclude(null, fileName, diags, diagnosticStartingOffset, diagnosticEndingOffset);

            if (includeNode != null)
                listIncludes.add(includeNode);
        }
        
        for (int i = listIncludes.size() - 1; i >= 0; i--)
            parent.appendChild(listIncludes.get(i));
    }
    
    /**
     * "true" in any case gives true and "false" in any case gives false. Anything else, such as
     * "yes", is reported and gives defValue.
     */
    private boolean parseBoolean(String value, IToken first, boolean defValue)
    {
        Boolean val = Boolean.valueOf(value);
        if (val.booleanValue() || "false".equalsIgnoreCase(value))
            return val.booleanValue();

        addDiagnostic("jsp.directive.attr.boolean.invalid", first, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
        return defValue;
    }

    /**
     * Callers pass digits only, so a failure here means the number is out of int range, for
     * example "99999999999".
     */
    private int parseInteger(String value, IToken first, int defValue)
    {
        Integer val = null;
        try {
            val = Integer.valueOf(value);
        } catch (NumberFormatException e) {
        }
        if (val != null)
            return val.intValue();

        addDiagnostic("jsp.directive.attr.integer.invalid", first, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
        return defValue;
    }

    /**
     * Only the root file's prolog encoding is recorded for the later pageEncoding check. Encodings
     * in included files are still checked against the configuration. An unsupported charset is
     * reported, but the root file's encoding is still stored as the page encoding.
     */
    private void parseXMLProlog(IToken token) {
        // The prolog token skips two characters at each end, the <? and ?> delimiters.
        Tag tag = parseNestedTag(token, 2, 2);

        for (Attribute attr = tag.attrs; attr != null; attr = attr.next) {
            if (attr.name == null)
                continue;
            if (attr.value == null)
                addDiagnostic("jsp.action.attr.no-value", attr.name, null, //$NON-NLS-1$
                        Diagnostic.Severity.ERROR);
            else {
                String name = attr.getName();
                if ("encoding".equals(name)) { //$NON-NLS-1$

                    String prologEncoding = attr.getValue();
                    // Only the root file's prolog is recorded for the pageEncoding check; an
                    // include's prolog is still checked below.
                    if (this.getIncludeInfo() == null) {
                        _xmlPrologEncoding = prologEncoding;
                        _sawXMLPrologEncoding = true;
                    }

                    // Check agreement with the configured page encoding
                    IJspConfigFeature config = getConfigFeature();
                    if (config != null) {
                        String path = getIncludeInfo() == null
                            ? getRelativePath()
                            : getIncludeInfo().getFile().getDisplayPath();

                        IJspConfigFeature.IJspConfigPropertySet set
                            = config.findPropertySet(path);
                        if (set != null) {
                            String pageEncoding = set.getPageEncoding();
                            if (pageEncoding != null &&
                                ! pageEncoding.equals(prologEncoding)) {

                                addDiagnostic("jsp.document.prolog.encoding.configdifferent", //$NON-NLS-1$
                                              attr.value, null, Diagnostic.Severity.ERROR);
                                // A conflict with the configuration ends the method, so the
                                // charset check and the page-encoding update are skipped.
                                return;
                            }
                        }
                    }
                    
                    try {
                        if (!Charset.isSupported(prologEncoding))
                            throw new UnsupportedEncodingException(
                                    " Unsupported Encoding '" //$NON-NLS-1$
                                            + prologEncoding + "'"); //$NON-NLS-1$
                    } catch (Exception e) {
                        addDiagnostic("jsp.directive.prolog.encoding.unsupported", //$NON-NLS-1$
                                attr.value,
                                new Object[] { prologEncoding },
                                Diagnostic.Severity.ERROR);
                    }
                    
                    // Even an unsupported charset becomes the root page encoding, as the comment
                    // above the method says.
                    if (this.getIncludeInfo() == null)
                        dirset.pageEncoding = _xmlPrologEncoding;
                }
            }
        }
    }

    /**
     * For directives whose attributes may not repeat at all; page and tag directive repeats use
     * the page-specific message below.
     */
    private void addRepeatedAttributeError(Attribute attr)
    {
        addDiagnostic("jsp.directive.attr.repeat",  //$NON-NLS-1$
                attr.name, new Object[] { attr.getName() },
                Diagnostic.Severity.ERROR);
    }

    private void addRepeatedPageAttributeError(Attribute attr)
    {
        addDiagnostic("jsp.directive.page.attr.repeat",  //$NON-NLS-1$
                attr.name, new Object[] { attr.getName() },
                Diagnostic.Severity.ERROR);
    }

    
    /**
     * Parses a tag element's first token and swaps in the token the nested region returns. The
     * last token is moved too when the element spanned a single token, so start and end stay the
     * same.
     */
    private void parseNestedTag(TagElement el, int skipStart, int skipEnd) {
        IToken token = el.getFirstToken();
        
        JspParseContext ctx = new JspParseContext(this);
        int size = token.getSize() - skipStart - skipEnd;
        NestedRegion nestedReg
            = _env.setNestedRegion(getTagLanguage(), 
                                   token, 
                                   getTokenStream(), 
                                   skipStart, 
                                   size, 
                                   ILanguageParseEnvironment.NO_TRANSFORM, 
                                   ctx);
        Tag tag = (Tag) nestedReg._ast.getRoot();
        if (el.getLastToken() == el.getFirstToken())
            el.setLastToken(nestedReg._token);
        el.setFirstToken(nestedReg._token);
        el.setTag(tag);

        if (tag != null) {
            tag.setFirstToken(nestedReg._token);
            tag.setLastToken(nestedReg._token);
        }
    }
    /**
     * Same nested parse as above, for a token that is not stored in an element, such as an end tag
     * or an XML prolog.
     */
    private Tag parseNestedTag(IToken token, int skipStart, int skipEnd) {
        JspParseContext ctx = new JspParseContext(this);
        int size = token.getSize() - skipStart - skipEnd;
        NestedRegion nestedReg
            = _env.setNestedRegion(getTagLanguage(), 
                                   token, 
                                   getTokenStream(), 
                                   skipStart, 
                                   size, 
                                   ILanguageParseEnvironment.NO_TRANSFORM, 
                                   ctx);
        Tag tag = (Tag) nestedReg._ast.getRoot();
        if (tag != null) {
            tag.setFirstToken(nestedReg._token);
            tag.setLastToken(nestedReg._token);
        }

        return tag;
    }

    protected TagLanguageX getTagLanguage()
    {
        return getLanguage().getTagLanguage();
    }

    /**
     * XML documents take the XML transducer; other documents use a quoting transducer chosen by
     * the EL setting.
     */
    public ITransducer[] getAttributeTransducer() {
        if (isXMLDocument())
            return s_xmlTransducer;

        if (dirset.isELIgnored())
            return s_quoteTransducerELIgnored;
        return s_quoteTransducerEL;
    }

    /**
     * Shares the cached scanning language with parseNestedScript, so both methods use the same
     * instance.
     */
    protected ILanguage getNestedScriptLanguage() {
        if(dirset.nestedLang == null) {
           dirset.nestedLang = getScriptScanLanguage(this.scriptLang);
        }
        return dirset.nestedLang;
    }

    /**
     * Parses a script slice with the cached scanning language. isRealScript tells the context
     * whether this is scripting code or a directive value such as extends or import.
     */
    protected JspLangNode parseNestedScript(ITokenStream parentTokens, IToken token,
            int skipStart, int skipEnd, ITransducer[] transducers, boolean isRealScript) {
        JspScriptParseContext scriptParseContext = new JspScriptParseContext(this, isRealScript);
        // Only the first scripting region sees false here, because the language is created just
        // below; every later region sees true.
        boolean validatedScript = dirset.nestedLang != null;

        if (dirset.nestedLang == null)
            dirset.nestedLang = getScriptScanLanguage(this.scriptLang);
        scriptParseContext.setValidatedScript(validatedScript);
        
        int size = token.getSize() - skipStart - skipEnd;        
        IIncludeInfo include = getIncludeInfo();
        NestedRegion nestedReg 
            = _env.setNestedRegion(dirset.nestedLang, 
                                   token, 
                                   parentTokens, 
                                   skipStart, 
                                   size, 
                                   transducers, 
                                   scriptParseContext);
        
        return createLangNode(nestedReg._ast, include);
    }

    /**
     * A new ScriptScanLanguageX per call; callers cache the result in dirset.nestedLang.
     */
    protected Language getScriptScanLanguage(IJspScriptLanguage scriptLang) {
        return new ScriptScanLanguageX(getJavelin(), scriptLang);
    }

    public ILangNode parseAttributeLanguage(Action action,
                                            String strLanguageName,
                                            IToken token,
                                            int skipStart,
                                            int skipEnd) {
        // An unknown language name gives null, and the attribute keeps no node.
        ILanguage lang = getAttributeLanguage(strLanguageName);
        if (lang == null)
            return null;
        return parseAttributeLanguage(action, lang, token, skipStart, skipEnd);
    }
    
    /**
     * Attribute values are parsed against the tag's own token stream, using the transducer for the
     * current document kind.
     */
    ILangNode parseAttributeLanguage(Action action, ILanguage language, IToken token, int skipStart, int skipEnd) {
        JspParseContext ctxt = new JspParseContext(this);
        IIncludeInfo include = getIncludeInfo();
        int size = token.getSize() - skipStart - skipEnd;
        NestedRegion nestedReg
            = _env.setNestedRegion(language, 
                                   token, 
                                   action.getTagTokenStream(), 
                                   skipStart, 
                                   size, 
                                   this.getAttributeTransducer(), 
                                   ctxt);
        return createLangNode(nestedReg._ast, include);
    }

    /**
     * Looks for a ${ with a } somewhere after it. Example: "a${x}b" matches, "${" alone does not.
     * A match is parsed in the EL attribute language, and functions in wrapped sub-expressions are
     * collected.
     */
    private ILangNode parseELAttribute(Action action, String value,
                                       IToken token, int skipStart, int skipEnd) {
        if (value == null)
            return null;

        int idx = value.indexOf("${"); //$NON-NLS-1$
        if (idx >= 0 && value.indexOf("}", idx) > idx) { //$NON-NLS-1$
            ILangNode node = parseAttributeLanguage(action, getLanguage().getELAttributeLanguage(), token, skipStart, skipEnd);
            if (node != null && node.getAst() != null && 
                    node.getAst().getRoot() != null) {
                ELNode.AttributeExpression attrExpr = (ELNode.AttributeExpression) node.getAst().getRoot();
                FunctionELParseTreeVisitor visitor = new FunctionELParseTreeVisitor();
                if (attrExpr != null && attrExpr.expressions != null) {
                    Iterator i = attrExpr.expressions.iterator();
                    while (i.hasNext()) {
                        ELNode.Expression subexpr = (ELNode.Expression) i.next();
                        // Type 16 marks a wrapped attribute expression; only the expression inside
                        // the wrapper is visited for functions.
                        if (subexpr.getNodeType() == 16) { // wrapped attribute expression
                             ELNode.AttributeExpressionWrapper wrapper =
                                 (ELNode.AttributeExpressionWrapper) subexpr;
                             if (wrapper.expression != null) {
                                 wrapper.expression.visit(visitor);
                             }
                        }
                    }
                }
                Set functions = visitor.getFunctions();
                if ( functions != null)
                    addELFunctions(attrExpr, functions, token);
                return node;
            }
        }

        return null;
    }

    /**
     * For each function whose prefix resolves to a library that declares functions, the first
     * declared function class is loaded once per prefix. In XML documents, each function is also
     * matched by name to its FunctionInfo, removed from the set and collected.
     */
    private void addELFunctions(ELNode.Expression expr, Set functions, IToken token)
    {
        if (expr == null)
            return;

        boolean isXML = isXMLDocument();
        Set mappedFunctions = null;
        if (functions != null && ! functions.isEmpty()) {
            boolean foundFunctionMatch = false;
            if (isXML)
                mappedFunctions = new HashSet(functions.size());

            for (Iterator i = functions.iterator(); i.hasNext();) {
                Function function = (Function) i.next();

                ITagLibInfoEx lib = getTagLibraryFromPrefix(function.getNamespace(), token);
                // A prefix without a library, or a library without functions, leaves the function
                // unmapped and unchecked.
                FunctionInfo[] functionInfos = (lib == null) ? null : lib.getTagLibraryInfo().getFunctions();

                if (functionInfos != null && functionInfos.length > 0) {
                    NamespaceInfo nsInfo =
                        dirset.getCheckedTagLibrary(function.getNamespace());

                    if (nsInfo != null) {
                        if (!nsInfo._classExistence)
                            addDiagnostic("jsp.directive.taglib.missing-class", //$NON-NLS-1$
                                    token,
                                    new Object[] { nsInfo._mappedClass, function.getNamespace() },
                                    Diagnostic.Severity.ERROR);
                    } else {
                        // Only the first declared function's class is loaded; the result is cached
                        // per prefix only when a class loader is available.
                        String mappedClassName = functionInfos[0].getFunctionClass();
                        ClassLoader cl = getCPL().getClassLoader();

                        boolean isExist = true;
                        if (cl != null) {
                            try {
                                cl.loadClass(mappedClassName);
                            } catch (ClassNotFoundException e) {
                                addDiagnostic("jsp.directive.taglib.missing-class", //$NON-NLS-1$
                                        token,
                                        new Object[] { mappedClassName, function.getNamespace() },
                                        Diagnostic.Severity.ERROR);
                                isExist = false;
                            }

                            dirset.putCheckedTagLibrary(
                                            function.getNamespace(),
                                            new NamespaceInfo(mappedClassName, isExist));
                        }
                    }

                    if (isXML) {
                        for (int j = 0; j < functionInfos.length; j ++) {
                            if (function.getMethod().equals(functionInfos[j].getName())) {
                                // Removed through the iterator, so the caller's set ends up
                                // holding only the functions that found no match.
                                i.remove();//remove function from unmapped function list
                                foundFunctionMatch = true;
                                function.setInfo(functionInfos[j]);
                                mappedFunctions.add(function);
                                break;
                            }
                        }
                    }
                }
            }

            if (isXML) {
                // In XML documents the mapped set is stored and set on the expression even when it
                // is empty.
                dirset.addMappedFunctions(mappedFunctions);
                expr.setFunctions(mappedFunctions);
            }
        }
    }

    // ================ tags =====================================
    //------------------------------------------------------------
    // Tag Language
    //------------------------------------------------------------

    private ITagInfoEx getTagFileTagInfo() {
        // Null outside tag files and for tag files with no tag file info.
        if ( dirset.getTagFileInfo() != null)
            return dirset.getTagFileInfo().getTagInfoEx();
        return null;
    }

    /**
     * Applies a tag directive to the tag file's TagInfo. Attributes go to setters or to the
     * page-directive methods they share; nothing is recorded outside tag files or without tag file
     * info.
     */
    private void parseTagDirective(TagElement dir)
    {
        if (!dirset.isTagFile()) {
            addDiagnostic("jsp.directive.tag.illegal", dir.getTag().name, //$NON-NLS-1$
                    null, Diagnostic.Severity.ERROR);
            return;
        }
        if (dirset.getTagFileInfo() == null)
            return;

        ITagInfoEx tagInfo = getTagFileTagInfo();
        for (Attribute attr = dir.getTag().attrs; attr != null; attr = attr.next) {
            if (attr.name != null) {
                String name = attr.getName();
                // Any name other than import may appear only once across all tag directives of the
                // file. A second occurrence is skipped even if the value is the same.
                if (!name.equals("import")) {
                    if (dirset.attrs.contains(name)) {
                        addRepeatedPageAttributeError(attr);
                        continue;
                    } else
                        dirset.attrs.add(name);
                }

                if (attr.value == null)
                    addDiagnostic("jsp.directive.attr.null-value", attr.name, //$NON-NLS-1$
                    new Object[] { name }, Diagnostic.Severity.ERROR);
                else {
                    String value = attr.getValue();
                    if (name.equals("display-name"))
                        tagInfo.setDisplayName(value);
                    else if (name.equals("body-content")) {
                        if ( !( "EMPTY".equalsIgnoreCase(value) 
                             || "TAGDEPENDENT".equalsIgnoreCase(value) 
                             || "SCRIPTLESS".equalsIgnoreCase(value)))
                            addDiagnostic("jsp.directive.tag.invalid.body-content", attr.name, //$NON-NLS-1$
                                          null, Diagnostic.Severity.ERROR);
                        else
                            tagInfo.setBodyContent(value);
                    }
                    else if (name.equals("dynamic-attributes") ) { 
                        // An invalid dynamic-attributes name stops processing of this directive,
                        // so its remaining attributes are not applied.
                        if ( ! isValidAliasAttribute(value, getTagFileTagInfo(), attr.name))
                            return;
                        tagInfo.setHasDynamicAttributes(true);
                        dirset.getTagFileInfo().setDynamicAttributeMapName(value);
                    }
                    else if (name.equals("small-icon")) 
                        tagInfo.setSmallIcon(value);
                    else if (name.equals("large-icon")) 
                        tagInfo.setLargeIcon(value);
                    else if ( name.equals("description") 
                            || name.equals("example"))
                        ; // accepted, nothing to record
                    else if (name.equals("language"))
                        parsePageLanguageDirective(value,attr,false);
                    else if (name.equals("import"))
                        parsePageImportDirective(value,attr,dir);
                    else if (name.equals("pageEncoding"))
                        parsePageEncodingDirective(value,attr,false);
                    else if (name.equals("isELIgnored"))
                        parsePageIsELIgnoredDirective(value,attr,false);
                    else
                        addDiagnostic("jsp.directive.attr.unknown", attr.name, //$NON-NLS-1$
                        new Object[] { name }, Diagnostic.Severity.ERROR);
                }
            }
        }
    }

    /**
     * Declares one attribute of the tag file, with defaults type String, rtexprvalue true,
     * required false and fragment false. Any error in the name or type cancels the declaration.
     */
    private void parseAttributeDirective(TagElement dir)
    {
        Tag tag = dir.getTag();
        String attrName = null;
        boolean required = false;
        boolean fragment = false;
        boolean rtexprvalue = true;
        String type = "java.lang.String"; //$NON-NLS-1$
        String description = null;

        Attribute typeAttr = null;
        Attribute rtexprAttr = null;
        
        if (!dirset.isTagFile()) {
            addDiagnostic("jsp.directive.attribute.illegal", tag.name, //$NON-NLS-1$
                    null, Diagnostic.Severity.ERROR);
            return;
        }

        if ( dirset.getTagFileInfo() == null)
            return;

        ITagInfoEx tagInfo = getTagFileTagInfo();
        for (Attribute attr = tag.attrs; attr != null; attr = attr.next) {
            if (attr.name != null) {
                String name = attr.getName();

                if (attr.value == null)
                    addDiagnostic("jsp.directive.attr.null-value", attr.name, //$NON-NLS-1$
                            new Object[] { name }, Diagnostic.Severity.ERROR);
                else {
                    String value = attr.getValue();
                    if (name.equals("name")) {
                        if ( ! isValidNameAttribute(value,getTagFileTagInfo(), attr.name))
                            return;
                        attrName = value; }
                    else if (name.equals("required"))
                        required = parseBoolean(value, attr.name, false);
                    else if (name.equals("fragment"))
                        fragment = parseBoolean(value, attr.name, false);
                    else if (name.equals("rtexprvalue")) {
                        rtexprAttr = attr;
                        rtexprvalue = parseBoolean(value, attr.name, true);
                    }
                    else if (name.equals("type")) {
                        typeAttr = attr;
                        type = value;
                    }
                    else if (name.equals("description")) 
                        description = value;
                    else
                        addDiagnostic("jsp.directive.attr.unknown", attr.name, //$NON-NLS-1$
                            new Object[] { name }, Diagnostic.Severity.ERROR);
                }
            }
        }

        if (attrName == null) {
            addDiagnostic("jsp.directive.attr.missing", tag.name, //$NON-NLS-1$
                    new Object[] { "name" }, Diagnostic.Severity.ERROR);
            return;
        }
        // A fragment attribute takes the JspFragment type. An explicit type or rtexprvalue is
        // reported, and the attribute is still added with the values given.
        if (fragment){
            if (typeAttr == null)
                type = "javax.servlet.jsp.tagext.JspFragment"; //$NON-NLS-1$
             else
                addDiagnostic("jsp.directive.attribute.fragment-type-specified", typeAttr.name, //$NON-NLS-1$
                                 null, Diagnostic.Severity.ERROR);
             if (rtexprAttr != null)
            addDiagnostic("jsp.directive.attribute.fragment-rtexpr-specified", rtexprAttr.name, //$NON-NLS-1$
                         null, Diagnostic.Severity.ERROR);
        }
        // Only an explicit type is checked against primitives; the String and JspFragment defaults
        // never are.
        if ((typeAttr != null) && isPrimitiveType(type)) {
            addDiagnostic("jsp.directive.attribute.type-primitive", typeAttr.name, //$NON-NLS-1$
                null, Diagnostic.Severity.ERROR);
            return;
        }

        // A duplicate name is reported on the directive, and the first declaration stays.
        if (dirset._tagAttributes.contains(attrName))
            addDiagnostic("jsp.directive.attr.duplicate", tag.name, new Object[] {attrName}, Diagnostic.Severity.ERROR);
        else {
            tagInfo.addAttribute(new TagAttrInfoEx(attrName, required, type, null,
                                                    rtexprvalue, fragment, description));
            dirset._tagAttributes.add(attrName);
        }
    }

    /**
     * Check validity of attribute name. Generates a diagnostic if it matches
     * the dynamic attribute map name or the name-given of a tag variable.
     */
    
    private boolean isValidNameAttribute(String value, ITagInfoEx tagInfo, IToken first){

        // An attribute may not reuse the dynamic-attribute map name or the name-given of a
        // variable already declared; the check depends on directive order.
        if ( (dirset.getTagFileInfo().getDynamicAttributeMapName() != null) &&
             (dirset.getTagFileInfo().getDynamicAttributeMapName().equals(value))){
            addDiagnostic("jsp.directive.attribute.name-duplicate-specified", first, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
            return false;
        }

        TagVariableInfo[] vars = tagInfo.getTagVariableInfos();
        for (int i = 0; i < vars.length; i++) {
            if ( (vars[i].getNameGiven() != null) &&
                 (vars[i].getNameGiven().equals(value))){
                addDiagnostic("jsp.directive.attribute.name-duplicate-specified", first, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                return false;
            }
        }

        return true;
    }

    /**
     * Declares one variable of the tag file. Exactly one of name-given and name-from-attribute is
     * required, and alias only goes with name-from-attribute. Scope defaults to NESTED, class to
     * String and declare to true.
     */
    private void parseVariableDirective(TagElement dir) {
        Tag tag = dir.getTag();
        String nameGiven = null;
        String nameAttribute = null;
        String alias = null;
        String variableClass = "java.lang.String"; //$NON-NLS-1$
        boolean declare = true;
        int scope = VariableInfo.NESTED;
        String description = null;

        Attribute aliasAttr = null;

        if ( !dirset.isTagFile() ){
            addDiagnostic("jsp.directive.variable.illegal", tag.name, //$NON-NLS-1$
                    null, Diagnostic.Severity.ERROR);
            return;
        }

        if ( dirset.getTagFileInfo() == null)
            return;

        ITagInfoEx tagInfo = getTagFileTagInfo();

        for (Attribute attr = tag.attrs; attr != null; attr = attr.next) {
            if (attr.name != null) {
                String name = attr.getName();

                if (attr.value == null)
                    addDiagnostic("jsp.directive.attr.null-value", attr.name, //$NON-NLS-1$
                            new Object[] { name }, Diagnostic.Severity.ERROR);
                else {

                    String value = attr.getValue();
                    if (name.equals("name-given")){
                        if ( !isValidNameGivenAttribute(value, getTagFileTagInfo(), attr.name))
                            return;
                        nameGiven = value;
                    }
                    else if(name.equals("name-from-attribute")) {
                        // Name-from-attribute values must differ across the whole file. A repeat
                        // stops this directive, but the value is recorded before the remaining
                        // checks run.
                        if ( dirset._nameFromAttributes.contains(value)){
                            addDiagnostic("jsp.directive.variable.name-from-attribute-specified", tag.name, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                            return;
                        }
                        nameAttribute = value;
                        dirset._nameFromAttributes.add(value);
                    }
                    else if ( name.equals("alias")){
                        aliasAttr = attr;
                        alias = value;
                    }
                    else if(name.equals("variable-class"))
                        variableClass = value;
                    else if (name.equals("declare"))
                        declare = parseBoolean(value, attr.name, true);
                    else if (name.equals("scope")){
                        // Any scope text other than AT_BEGIN or AT_END keeps NESTED, with no
                        // diagnostic.
                        if(value.equals("AT_BEGIN"))
                            scope = VariableInfo.AT_BEGIN;
                        else if(value.equals("AT_END"))
                            scope = VariableInfo.AT_END;
                    }
                    else if(name.equals("description"))
                        description = value;
                    else
                        addDiagnostic("jsp.directive.attr.unknown", attr.name, //$NON-NLS-1$
                            new Object[] { name }, Diagnostic.Severity.ERROR);

                }
            }
        }

        ///
        /// Semantic check.
        ///

        // required attributes.
        if ( nameGiven == null && nameAttribute == null){
            // With neither name form given, the directive is reported and nothing is added.
            addDiagnostic("jsp.directive.variable.name-unspecified", tag.name, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
            return;
        }

        // attribute coexist.
        if ( nameGiven != null && nameAttribute != null){
            addDiagnostic("jsp.directive.variable.name-both-specified", tag.name, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
            return;
        }
        if (aliasAttr != null) {
            if (nameAttribute == null) {
            addDiagnostic("jsp.directive.variable.alias-no-nameAttribute-specified", aliasAttr.name, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
            return;
            }
            if ( ! isValidAliasAttribute(alias, getTagFileTagInfo(), aliasAttr.name))
                return;
        }

        // The variable is keyed by name-given, or by its alias when it is taken from an attribute.
        String name = (nameGiven != null) ? nameGiven : alias;

        if (dirset._tagVariables.contains(name))
            addDiagnostic("jsp.directive.variable.already-specified", tag.name, //$NON-NLS-1$
                   new Object[] {nameGiven}, Diagnostic.Severity.ERROR);
        else {
            tagInfo.addVariable(new TagVariableInfo(name, nameAttribute, variableClass, declare, scope));
            dirset._tagVariables.add(name);
        }
    }

    /**
     * Checks if nameGiven duplicates the dynamic attribute map name or a tag
     * attribute name.
     */
    private boolean isValidNameGivenAttribute(String value, ITagInfoEx tagInfo, IToken first){

        // name-given may not equal the dynamic-attribute map name or an attribute already
        // declared.
        if ( (dirset.getTagFileInfo().getDynamicAttributeMapName() != null) &&
             (dirset.getTagFileInfo().getDynamicAttributeMapName().equals(value))){
            addDiagnostic("jsp.directive.variable.name-given-duplicate-specified", first, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
            return false;
        }

        if(tagInfo.getAttributeEx(value) != null) {
            addDiagnostic("jsp.directive.variable.name-given-duplicate-specified", first, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
            return false;
        }

        return true;
    }

    /**
     * Check validity of alias attribute value. It must not match a tag
     * attribute name or the name-given of any tag variable.
     */
    private boolean isValidAliasAttribute(String value, ITagInfoEx tagInfo,
            IToken first)
    {
        // An alias may not equal a declared attribute name or any variable's name-given.
        if(tagInfo.getAttributeEx(value) != null){
            addDiagnostic("jsp.directive.variable.alias-duplicate-specified", first, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
            return false;
        }
        TagVariableInfo[] vars = tagInfo.getTagVariableInfos();
        for (int i = 0; i < vars.length; i++) {
            if (vars[i].getNameGiven() != null && vars[i].getNameGiven().equals(value)) {
                addDiagnostic("jsp.directive.variable.alias-duplicate-specified", first, null, Diagnostic.Severity.ERROR); //$NON-NLS-1$
                return false;
            }
        }
        return true;
    }

    /**
     * Includes void alongside the eight primitive types, so type="void" is also rejected as
     * primitive.
     */
    public static final String TYPE_KEYWORDS[] = { "boolean", "byte", "char", "double", "float", "int", "long", "short", "void" }; //$NON-NLS-9$ //$NON-NLS-8$ //$NON-NLS-7$ //$NON-NLS-6$ //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$

    private boolean isPrimitiveType(String type) {
        for (int i = 0; i < TYPE_KEYWORDS.length; i++) {
            if (TYPE_KEYWORDS[i].equals(type))
                return true;
        }
        return false;
    }

    /**
     * Decides whether the file being scanned is XML. A configuration property set with is-xml
     * takes priority: true switches to XML, false marks the root as not XML. Otherwise a .jspx or
     * .tagx extension switches to XML. An include is tested by its display path.
     */
    protected void checkConfigForFile()
    {
        // File configuration from the configuration feature applies.
        IJspConfigFeature config = getConfigFeature();
        String path = getIncludeInfo() == null
            ? getRelativePath()
            : getIncludeInfo().getFile().getDisplayPath();

        if (config != null) {
            IJspConfigFeature.IJspConfigPropertySet set
                = config.findPropertySet(path);
            if (set != null) {
                if (set.getIsXml() != null) {
                    if (set.getIsXml().booleanValue())
                        setXMLDoc();
                    else if (getIncludeInfo() == null)
                        _configIsNotXML = true;

                    return;
                }
            }
        }

        String filePath = getIncludeInfo() == null ? getPath().toString() : path;
        if (filePath.endsWith(".jspx") || filePath.endsWith(".tagx")) //$NON-NLS-1$ //$NON-NLS-2$
            setXMLDoc();
    }

    /**
     * The scanner flag applies to the current file; the DirectiveSet flag changes only for the
     * root file.
     */
    private void setXMLDoc()
    {
        getScanner().setXmlDoc(true);
        if ( getIncludeInfo() == null)
            dirset._isXMLDocument = true;
    }

    /**
     * Looks at the text from the template's first to last token. Only space, tab, CR and LF count
     * as whitespace; empty text gives true.
     */
    private boolean isWhitespace(Template template) {
        String strText = getText(template.getFirstToken(), template.getLastToken());
        for (int i = 0; i < strText.length(); i++) {
            char ch = strText.charAt(i);
            if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
                return false;
        }

        return true;
    }
    /**
     * Example: "  <!DOCTYPE html>\n" trims to a match; "<!DOCTYPE html" without > does not.
     */
    private boolean isDoctypeDecl(Template template) {
        String strText = getText(template.getFirstToken(), template.getLastToken()).trim();
        return (strText.startsWith("<!DOCTYPE") && strText.endsWith(">")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    /**
     * Offsets are read from the current file's text buffer, so the tokens must belong to the file
     * being scanned.
     */
    private String getText(IToken startToken, IToken endToken) {
        int start = startToken.getStartingOffset();
        int end = endToken.getEndingOffset();
        return getTokenStream().getTextBuffer().getText(start, end - start);
    }

    // -------------------------------------------------------------
    // Language lookup helpers
    // -------------------------------------------------------------

    protected IJspScriptLanguage getTagScriptLanguage(String language)
    {
        return getLanguage().getTagScriptLanguage(language);
    }

    protected IJspScriptLanguage getScriptLanguage(String language)
    {
        // Goes through the analyzer's language, the same object getLanguage returns.
        return _analyzer.getLanguage().getScriptLanguage(language);
    }

    protected ILanguage getAttributeLanguage(String language)
    {
        return getLanguage().getAttributeLanguage(language);
    }

    protected ILanguage getTemplateLanguage(String mime)
    {
        return getLanguage().getTemplateLanguage(mime);
    }
    
    protected ITagLibraryFeature getTagLibraryFeature()
    {
        // Both feature lookups ask the analyzer's CPL; either may return null, and callers check
        // for that.
        return (ITagLibraryFeature) getCPL().getFeature(ITagLibraryFeature.class);
    }

    protected IJspConfigFeature getConfigFeature()
    {
        return (IJspConfigFeature)_analyzer.getCPL().getFeature(IJspConfigFeature.class);
    }

    // -------------------------------------------------------------------
    // File access and path resolution
    // -------------------------------------------------------------------

    protected String getRelativePath() {
            return getRelativePath(getFile());
    }

    protected URI getPath() {
        return getFile().getURI();
    }

    protected ILanguage getELLanguage()
    {
        return getLanguage().getELLanguage();
    }

    /**
     * Resolves a path against the relative path of the file being scanned, or of the root file
     * when no include is active. Example: "inc/b.jspf" from "/pages/a.jsp" gives
     * "/pages/inc/b.jspf". It returns null for bad URI syntax or when the result does not exist.
     */
    protected String resolvePath(String path) {
            URI rel = null;
            URI main = null;
            try {
                    rel = new URI(path);
                    IFile file = _analyzer.getFile();
                    IIncludeInfo info = getIncludeInfo();
                    if ( info != null)
                        file = info.getFile();
                    main = new URI(getRelativePath(file));
            }
            catch (URISyntaxException ign) {
            }
            if (main != null && rel != null) {
                URI resolved = main.resolve(rel);
                if (resolved == null)
                        return null;
                String toRet = resolved.toString();
                if (fileExists(toRet)) {
                        return toRet;
                }
            }

            return null;
    }

    public IFile getIFileForPath(String path)
    {
        return JspLanguageX.getIFileForPath(getCPL(), path);
    }

    public String getRelativePath(IFile file)
    {
        // Returns null when JspLanguageX cannot make the URI relative for this CPL.
        URI fileURI = file.getURI();
        URI relative = JspLanguageX.getRelativePath(fileURI, getCPL());

        if (relative != null) {
            return relative.toString();
        }
        return null;
    }

    public ICPL getCPL()
    {
        return _analyzer.getCPL();
    }

    /**
     * A path with no matching IFile counts as missing.
     */
    protected boolean fileExists(String path) {
        IFile file = getIFileForPath(path);
        if (file == null)
            return false;
        return file.exists();
    }

    public IFile getFile()
    {
        return _analyzer.getFile();
    }

    public IJavelin getJavelin()
    {
        return getLanguage().getJavelin();
    }
    public JspLanguageX getLanguage()
    {
        return _analyzer.getLanguage();
    }

    public ITextBuffer getTextBuffer()
    {
        return getTokenStream().getTextBuffer();
    }

    public IAst getAst()
    {
        return _ast;
    }

    /**
     * The leading slash is removed before lookup; the path must name an existing directory.
     */
    protected boolean directoryExists(String path) {
            if ( path.startsWith("/")) //$NON-NLS-1$
                path = path.substring(1);
            IFile file = getIFileForPath(path);
            if (file == null)
                    return false;
            return file.exists() && file.isDirectory();
    }

    /**
     * One open parent node. _structureAstNode is the current structure parent; setTemplateState
     * can move it below the node, and popStructureChildren moves it back up. _templateState is
     * per-frame state kept for the template language.
     */
    private static class Frame {
        final JspParentNode _jspnode;
        IStructureAstNode _structureAstNode;
        Object _templateState;

        private Frame(JspParentNode jspnode, IStructureAstNode structureAstNode, Object templateState) {
            _jspnode = jspnode;
            _structureAstNode = structureAstNode;
            _templateState = templateState;
        }
    }

    protected Page getPage()
    {
        // The root frame always holds the Page built by the constructor.
        return (Page)getRootFrame()._jspnode;
    }

    protected Frame getRootFrame()
    {
        return frames.get(0);
    }

    protected Frame getTopFrame()
    {
        return frames.get(frames.size() - 1);
    }

    protected JspParentNode getTopJspNode()
    {
        return getTopFrame()._jspnode;
    }

    protected IStructureAstNode getTopStructureNode()
    {
        return getTopFrame()._structureAstNode;
    }

    /**
     * Starts parsing a new child parse tree.
     */
    void pushNode(JspParentNode node)
    {
        // Pushes a frame whose node is also its structure node; only include frames are pushed
        // with no structure node.
        Frame frame = new Frame(node, node, null);
        pushFrame(frame);
    }

    void pushFrame(Frame frame)
    {
        // The asserts require a new node not already on top, a structure node that is the node
        // itself or null, and no template state yet.
        Frame top = getTopFrame();
        assert (top = getTopFrame()) != null;
        assert top._jspnode != frame._jspnode; // no recursion
        assert frame._structureAstNode == frame._jspnode
                || frame._structureAstNode == null;
        assert frame._templateState == null;

        frames.add(frame);
    }

    /**
     * Walks the top frame's structure node up to the frame's own node. Each structure node opened
     * by the template language inside it gets a fake end token at the offset.
     */
    void popStructureChildren(int endingOffset) {
        // Pop structure to the next jsp node.
        Frame frame = getTopFrame();
        while (frame._structureAstNode != null
                && frame._structureAstNode != frame._jspnode) {
            frame._structureAstNode.setLastToken(new IStructureAstNode.FakeToken(endingOffset));
            frame._structureAstNode = frame._structureAstNode.getStructureParent();
        }
    }
    /**
     * Pops frames from the top down to and including the node's frame, giving every node left open
     * above it a fake end at the offset. Example: with [page, A, B], popNode(A, n) ends B at n and
     * pops B and A, leaving page on top.
     */
    void popNode(JspParentNode node, int endingOffset) {
        assert inStack(node);
        boolean fFound = false;
        for (;;) {
            Frame frame = getTopFrame();
            if (frame._jspnode == node)
                fFound = true;
            else if (fFound)
                break;

            popStructureChildren(endingOffset);

            if (frame._jspnode != node)
            {
                // nodes left open inside the popped node end at the same offset
                frame._jspnode.setLastToken(new IStructureAstNode.FakeToken(endingOffset));
            }

            popFrame();
        }
    }

    /**
     * Searches from top to bottom by identity.
     */
    boolean inStack(JspParentNode node) {
        for (int i = frames.size() - 1; i >= 0; i--) {
            Frame frame = frames.get(i);
            if (frame._jspnode == node)
                return true;
        }

        return false;
    }

    void popFrame() {
        int last;
        // The root frame is never removed; the assert guards index 0.
        assert (last = frames.size() - 1) > 0 : "popping frame at index " + last; // cannot pop root
        frames.remove(frames.size()-1);
    }

    /**
     * Template state of the top frame, null until setTemplateState stores one.
     */
    Object getTemplateState()
    {
        return getTopFrame()._templateState;
    }

    /**
     * Follows structure parents from child upward; true when ancestor is reached, including when
     * both are the same node.
     */
    boolean isAncestor(IStructureAstNode ancestor, IStructureAstNode child) {
        while (child != null) {
            if (child == ancestor)
                return true;

            child = child.getStructureParent();
        }

        return false;
    }

    /**
     * Only in the root file does the top frame's structure parent move, and it must stay inside
     * the top node's subtree. The state is stored in every file.
     */
    void setTemplateState(IStructureAstNode structureParent, Object state) {
        if (getIncludeInfo() == null) {
            assert structureParent != null;
            assert isAncestor(getTopJspNode(), structureParent);

            getTopFrame()._structureAstNode = structureParent;
        }
        getTopFrame()._templateState = state;
    }

    /**
     * Uses the encoding declared in the root file's text, or the context's default when none is
     * declared.
     */
    private String determineEncoding() {
        JspEncoder contextEncoding = (JspEncoder)new JspEncoder().getContextEncoding(getFile(), (IEncoding.Context) getCPL());
        String encoding = contextEncoding.findDeclaredEncoding(getTokenStream().getTextBuffer().getText());
        if (encoding == null)
            encoding = contextEncoding.getDefaultEncoding();

        return encoding;
    }

    // ===================== NestedParsing ====================
    private static class ScannerFrame {
        final JspScanner       _scanner;
        final IIncludeInfo     _includeInfo;// used for cycle detection
        /**
         * Set only for the root frame; include frames get their stream from the include info.
         */
        final ITokenStream     _tokenStream; // root frame   

        private ScannerFrame(JspScanner scanner, IIncludeInfo includeInfo) {
            _scanner = scanner;
            _includeInfo = includeInfo;
            _tokenStream = null;
        }
                
        private ScannerFrame(JspScanner scanner, IIncludeInfo includeInfo, ITokenStream tokenstream) {
            _scanner = scanner;
            _includeInfo = includeInfo;
            _tokenStream = tokenstream;   
        }   
        
        ITokenStream getTokenStream() {
            // The root frame returns its own stream; every include frame returns its include's
            // stream.
            return _includeInfo == null?_tokenStream:_includeInfo.getTokenStream();    
        }
    }
 
    /**
     * Starts scanning an include file.
     */
    void pushScannerFrame(ScannerFrame frame)
    {
        // A pushed scanner frame must differ from the top one in scanner, token stream and include
        // info.
        ScannerFrame top = getTopScannerFrame();
        
        assert (top = getTopScannerFrame()) != null;
        assert top._scanner != frame._scanner; // no recursion
        assert top.getTokenStream() != frame.getTokenStream();
        assert top._includeInfo != frame._includeInfo;
        
        scannerframes.add(frame);
    }
    
    void popScannerFrame() {
        int last;
        // The root scanner frame is never removed; parseEof pops only when more than one frame
        // exists.
        assert (last = scannerframes.size() - 1) > 0 : "popping frame at index " + last; // cannot pop root
        scannerframes.remove(scannerframes.size()-1);
    }
            
    protected JspScanner getScanner() {
        // The scanner of the file being read now: an include's while it is scanned, otherwise the
        // root's.
        return scannerframes.get(scannerframes.size() - 1)._scanner;
    }
    
    protected IIncludeInfo getIncludeInfo() {
        // Null while the root file is scanned; callers use that to tell the root file from an
        // include.
        return getTopScannerFrame()._includeInfo;
    }

    protected ScannerFrame getTopScannerFrame() {
        return scannerframes.get(scannerframes.size() - 1);   
    }
    
    public ITokenStream getTokenStream() {
        // Token stream of the file being scanned. Most diagnostics and nested regions use it, so
        // they land in the file that holds the token.
        return getTopScannerFrame().getTokenStream();   
    }
        
    protected ScannerFrame getRootScannerFrame()
    {
        // The root frame at index 0, whose token stream belongs to the page being parsed.
        return scannerframes.get(0);
    }
    

}
