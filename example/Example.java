/*
 * Command-line driver that builds a web-application project from the first argument, then parses
 * each later argument as a page and prints its node tree with source snippets, its directive
 * settings and taglib prefixes, and its diagnostics with 1-based line numbers. main resolves each
 * path to a file and hands it to analyze. analyze must call JspAnalyzer.analyze() before reading
 * getTokenStream(), since the stream is created by that call. print walks the tree recursively and
 * switches to an included file's own token stream, so that offsets are read against the right
 * buffer.
 */
import com.bea.compiler.Diagnostic;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.TokenStream;
import com.bea.languages.jsp.IJspDirectives;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.util.Iterator;

import javelin.jsp.JspAnalyzer;
import javelin.jsp.JspLanguageX;
import javelin.jsp.WebAppProject;
import javelin.jsp.ast.Action;
import javelin.jsp.ast.IncludedFile;
import javelin.jsp.ast.JspNode;
import javelin.jsp.ast.Page;
import javelin.jsp.ast.TagElement;

/**
 * Parses files of a web application in turn and prints each one's tree, directives and
 * diagnostics. Usage: Example WEBAPP_FOLDER PAGE_PATH...
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        WebAppProject project = new WebAppProject(new File(args[0]), "/");
        JspLanguageX language = new JspLanguageX();
        // Starts at index 1 because args[0] is the web-app folder; with no page arguments nothing
        // is printed.
        for (int i = 1; i < args.length; i++)
            analyze(project, language, JspLanguageX.getIFileForPath(project, args[i]));
    }

    private static void analyze(WebAppProject project, JspLanguageX language, IFile file) throws Exception
    {
        JspAnalyzer analyzer = new JspAnalyzer(project, language, file);
        Page page = analyzer.analyze();

        System.out.println(file.getDisplayPath() + " tree:");
        print(page, analyzer.getTokenStream(), "  ");

        IJspDirectives d = page.directives;
        System.out.println("directives:");
        System.out.println("  contentType=" + d.getContentType() + " pageEncoding=" + d.getPageEncoding()
            + " buffer=" + d.getBufferSize() + " autoFlush=" + d.isAutoFlushed() + " session=" + d.isSessionAware()
            + " threadSafe=" + d.isThreadSafe() + " info=" + d.getInfo() + " errorPage=" + d.getErrorPage()
            + " isErrorPage=" + d.isErrorPage() + " elIgnored=" + d.isELIgnored() + " xml=" + d.isXMLDocument()
            + " tagFile=" + d.isTagFile() + " imports=" + d.getImports().length);
        System.out.println("  taglibs=" + page.taglibs.keySet()
            + " dependencies=" + java.util.Arrays.asList(d.getSourceDependencies()));

        System.out.println("diagnostics:");
        // Only the page's list is read: errors inside a statically included file appear here only
        // as one error at the include site, which JspAnalyzer.readIncludedFile adds.
        for (Diagnostic diag : analyzer.getTokenStream().getDiagnosticList().getDiagnostics())
            System.out.println("  line " + analyzer.getTokenStream().getLineNumber(diag.getStartingOffset())
                + ": " + diag.getSeverity() + " " + diag.getMessageId());
    }

    private static void print(JspNode node, TokenStream tokens, String indent)
    {
        // An included file's tokens index its own buffer, so the stream is switched here and
        // passed down to that node's children.
        if (node instanceof IncludedFile)
            tokens = (TokenStream) ((IncludedFile) node)._includeInfo.getTokenStream();
        String kind = node.getClass().getSimpleName();
        if (node instanceof Action)
            kind += " type " + ((Action) node).getActionType();
        String text = "";
        // The IncludedFile node itself gets no snippet, because the tokens variable now refers to
        // the included file's stream and would read the node's offsets against the wrong buffer.
        if (node.getFirstToken() != null && node.getLastToken() != null && !(node instanceof IncludedFile)) {
            ITextBuffer buffer = tokens.getTextBuffer();
            int start = node.getFirstToken().getStartingOffset();
            // A tag element shows only its first token rather than its whole body; the end is
            // clamped to the buffer size, and Math.max turns a span that ends before it starts
            // into empty text.
            int end = Math.min(node instanceof TagElement ? node.getFirstToken().getEndingOffset()
                                                          : node.getLastToken().getEndingOffset(), buffer.getSize());
            text = buffer.getText(start, Math.max(0, end - start));
            // Snippets over 60 characters are cut to 57 plus "...", 60 in all; newlines are shown
            // as \n so each node stays on one output line.
            text = " line " + tokens.getLineNumber(start) + ": "
                + (text.length() > 60 ? text.substring(0, 57) + "..." : text).replace("\n", "\\n");
        }
        System.out.println(indent + kind + text);
        for (Iterator it = node.getChildren().iterator(); it.hasNext(); )
            print((JspNode) it.next(), tokens, indent + "  ");
    }
}
