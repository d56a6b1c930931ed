/*
 * Parses one JSP file. analyze() picks a decoder from the project's JSP configuration or the file
 * extension, reads the whole file into a TextBuffer, and runs a JspParser with this object as its
 * parse environment. During parsing the parser calls back into setNestedRegion, which parses a
 * slice of the file with another language, and into readIncludedFile, which loads an include; both
 * can put diagnostics on the page's list. _tokenStream and _reportedIncludes are per-run state
 * reset by analyze(). getTokenStream returns null until analyze has run, and readIncludedFile
 * relies on _tokenStream already being set.
 */
package javelin.jsp;

import com.bea.compiler.Ast;
import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ICPL;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.TextBuffer;
import com.bea.compiler.TokenStream;
import com.bea.compiler.jsp.IJspConfigFeature;
import com.bea.languages.IAnalyzer;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.ITransducer;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import javelin.jsp.ast.Page;

import workshop.util.filesystem.FS;

/**
 * Parses a JSP page, JSP document or tag file of a project into its tree. It is also the parse
 * environment of the parser: it runs nested languages and reads included files.
 */
public class JspAnalyzer implements IAnalyzer, IAnalyzer.ILanguageParseEnvironment
{
    private final ICPL _cpl;
    private final JspLanguageX _language;
    private final IFile _file;
    /**
     * Replaced on every analyze(); null before the first run.
     */
    private TokenStream _tokenStream;

    /**
     * The include sites that already have their error-in-file diagnostic.
     */
    private final Set<String> _reportedIncludes = new HashSet<String>();

    public JspAnalyzer(ICPL cpl, JspLanguageX language, IFile file)
    {
        _cpl = cpl;
        _language = language;
        _file = file;
    }

    /**
     * Reads and parses the file. Its diagnostics are on getTokenStream().
     */
    public Page analyze() throws IOException
    {
        // Cleared on each run, so an include site that got its page-level error in an earlier run
        // can get it again.
        _reportedIncludes.clear();
        // The whole file is decoded into memory before parsing, and read() closes the reader even
        // if reading fails. A fresh DiagnosticList on each run keeps earlier runs' messages out.
        _tokenStream = new TokenStream(new TextBuffer(read(getEncoder(_file).getReader(FS.getInputStream(_file)))),
                                       new DiagnosticList());
        JspParser parser = new JspParser(this, new Ast(_tokenStream, null), this);
        parser.parse();
        // The page is taken from the parser after parse(), not from the Ast root, which stays
        // null.
        return parser.getPage();
    }

    /**
     * JSP documents by extension or configuration read as XML; other files by what the context
     * and the page declare.
     */
    private JspEncoder getEncoder(IFile file)
    {
        String path = file.getDisplayPath();
        // A project without the config feature matches no property group and falls back to the
        // extension check.
        IJspConfigFeature config = (IJspConfigFeature) _cpl.getFeature(IJspConfigFeature.class);
        IJspConfigFeature.IJspConfigPropertySet set = config == null ? null : config.findPropertySet(path);
        // A matching group's is-xml setting wins over the extension whenever it is set, even when
        // it is false. For example, "/a.jspx" with is-xml false takes the non-XML path, while
        // "/a.jspx" with no matching group, or with a group that lacks is-xml, is read as XML.
        if (set != null && set.getIsXml() != null ? set.getIsXml().booleanValue() : (path.endsWith(".jspx") || path.endsWith(".tagx")))
            return new JspEncoder.JspxEncoder();
        // Other files get the context encoding. A null context is passed when the project is not
        // an IEncoding.Context, and the result is cast to JspEncoder.
        return (JspEncoder) new JspEncoder().getContextEncoding(file,
                _cpl instanceof IEncoding.Context ? (IEncoding.Context) _cpl : null);
    }

    public TokenStream getTokenStream()
    {
        return _tokenStream;
    }

    public JspLanguageX getLanguage()
    {
        return _language;
    }

    public ICPL getCPL()
    {
        return _cpl;
    }

    public IFile getFile()
    {
        return _file;
    }

    //------------------------------------------------------------
    // ILanguageParseEnvironment
    //------------------------------------------------------------

    public ITokenStreamBuilder getTokenStreamBuilder(ITokenStream tokenStream)
    {
        // The stream passed in must be a TokenStream, the class that implements
        // ITokenStreamBuilder here; any other ITokenStream makes this cast throw
        // ClassCastException.
        return (TokenStream) tokenStream;
    }

    /**
     * The language parses the region text with each entity replaced by its value; its tokens
     * keep the offsets of the parent's file and its errors go to the parent's list.
     */
    public NestedRegion setNestedRegion(ILanguage lang, IToken token, ITokenStream parentTokens,
                                        int skipStart, int size, ITransducer[] transducers,
                                        Object context)
    {
        ITextBuffer buffer = parentTokens.getTextBuffer();
        // Start and size are clamped to the buffer. For example, a token at 100 with skipStart 5
        // in a 103-character buffer gives start 103 and size 0, and a negative size becomes 0.
        int start = Math.min(token.getStartingOffset() + skipStart, buffer.getSize());
        size = Math.max(0, Math.min(size, buffer.getSize() - start));
        // The nested stream shares the parent's buffer and diagnostic list, so nested tokens carry
        // file offsets and nested errors show up in the page's list.
        TokenStream tokens = new TokenStream(buffer, parentTokens.getDiagnosticList());
        // transform replaces entities in the slice and records, for each character, its file
        // offset counted from start, so positions can be mapped back. An empty transducer array,
        // such as NO_TRANSFORM, copies the text unchanged.
        Object root = lang.parse(TextBuffer.transform(buffer.getText(start, size), start, transducers), tokens, context);
        // The region's Ast keeps the original token, not one for the clamped range.
        return new NestedRegion(new Ast(tokens, root), token);
    }

    /**
     * The first error in an included file also gives the page one diagnostic at the include
     * site, with the include's message id.
     */
    public IIncludeInfo readIncludedFile(IFile file, String path, Reader reader, JspLanguageX language,
                                         final int diagStart, final int diagEnd, final String diagMsgID,
                                         IIncludeInfo parentInclude) throws IOException
    {
        // This reads the page's list at call time, so readIncludedFile must be called while
        // analyze() is running.
        final DiagnosticList pageDiagnostics = _tokenStream.getDiagnosticList();
        final Object[] args = { path };
        // The included file gets its own list. This subclass forwards at most one ERROR per
        // include site to the page, keyed by the message id and the site's offsets; warnings stay
        // only in the include's list.
        DiagnosticList diagnostics = new DiagnosticList() {
            public void add(int start, int end, String messageId, Object[] a, Diagnostic.Severity severity)
            {
                // The error is recorded in the include's own list first, so if that list is
                // read-only the call throws before anything reaches the page.
                super.add(start, end, messageId, a, severity);
                // The severity test runs first, so a warning never uses up the key. For example,
                // three errors in one included file whose include site spans 40..60 give three
                // entries in the include's list and one page diagnostic with args {path}.
                if (severity == Diagnostic.Severity.ERROR
                        && _reportedIncludes.add(diagMsgID + ":" + diagStart + ":" + diagEnd))
                    pageDiagnostics.add(diagStart, diagEnd, diagMsgID, args, Diagnostic.Severity.ERROR);
            }
        };
        // The include's stream has its own buffer, so its token offsets index the included text,
        // not the page.
        TokenStream tokens = new TokenStream(new TextBuffer(read(reader)), diagnostics);
        return new IncludeInfo(file, tokens, diagMsgID, diagStart, diagEnd);
    }

    private static String read(Reader reader) throws IOException
    {
        try {
            StringBuilder text = new StringBuilder();
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0; )
                text.append(buf, 0, n);
            return text.toString();
        } finally {
            // The reader is closed in finally, so it is released even when a read throws.
            reader.close();
        }
    }

    /**
     * Holds an include's file, its stream, and the page offsets where its error is reported.
     */
    private static class IncludeInfo implements IIncludeInfo
    {
        private final IFile _file;
        private final ITokenStream _tokens;
        private final String _msgId;
        private final int _start;
        private final int _end;

        IncludeInfo(IFile file, ITokenStream tokens, String msgId, int start, int end)
        {
            _file = file;
            _tokens = tokens;
            _msgId = msgId;
            _start = start;
            _end = end;
        }

        public IFile getFile()
        {
            return _file;
        }

        public ITokenStream getTokenStream()
        {
            return _tokens;
        }

        public String getDiagnosticMsgID()
        {
            return _msgId;
        }

        public int getIncludeStartingOffset()
        {
            return _start;
        }

        public int getIncludeEndingOffset()
        {
            return _end;
        }
    }
}
