/*
 * Test base that writes web application files under a JUnit temporary folder, analyzes one of them
 * as a JSP page and reads results back from that analysis. Tests call write first, then parse,
 * then ids, at or text. Those three read the analyzer kept from the most recent parse, so they
 * describe only the page parsed last. The project is built on the first parse of a test and is
 * reused by every later parse in that test.
 */
package javelin.jsp;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.TokenStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javelin.jsp.ast.JspNode;
import javelin.jsp.ast.Page;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Writes a web application into a temporary folder and parses its files the way a caller does.
 */
public abstract class WebAppTestSupport
{
    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, and the field must be
     * public for the rule to apply.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    protected WebAppProject _project;
    protected JspAnalyzer _analyzer;

    protected void write(String path, String text) throws IOException
    {
        // Each character up to U+00FF becomes one byte in this encoding; String.getBytes replaces
        // characters the encoding cannot map.
        write(path, text, "ISO-8859-1");
    }

    protected void write(String path, String text, String encoding) throws IOException
    {
        // A path starting with "/" still resolves under the folder root, so "/WEB-INF/demo.tld"
        // lands in root/WEB-INF.
        File file = new File(_folder.getRoot(), path);
        // Creates nested folders such as WEB-INF; the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(encoding));
        out.close();
    }

    protected Page parse(String path) throws IOException
    {
        // JUnit makes a new instance for each test, so the project is created once per test and
        // shared by that test's later parses.
        if (_project == null)
            _project = new WebAppProject(_folder.getRoot(), "/app");
        // A new analyzer replaces the previous one on every call.
        _analyzer = new JspAnalyzer(_project, new JspLanguageX(), JspLanguageX.getIFileForPath(_project, path));
        return _analyzer.analyze();
    }

    /**
     * The message ids of the parsed file's diagnostics, in order.
     */
    protected List<String> ids()
    {
        // Needs a prior parse; with _analyzer still null this throws NullPointerException.
        return ids(_analyzer.getTokenStream());
    }

    protected static List<String> ids(TokenStream tokens)
    {
        List<String> ids = new ArrayList<String>();
        for (Diagnostic d : tokens.getDiagnosticList().getDiagnostics())
            ids.add(d.getMessageId());
        return ids;
    }

    /**
     * The text a diagnostic with the id covers in the parsed file.
     */
    protected String at(String id)
    {
        // The first diagnostic with the id wins, and its text runs from its start offset for (end
        // - start) characters.
        for (Diagnostic d : _analyzer.getTokenStream().getDiagnosticList().getDiagnostics())
            if (d.getMessageId().equals(id))
                return _analyzer.getTokenStream().getTextBuffer().getText(d.getStartingOffset(),
                        d.getEndingOffset() - d.getStartingOffset());
        // Returned when no diagnostic carries the id.
        return null;
    }

    protected String text(JspNode node)
    {
        int start = node.getFirstToken().getStartingOffset();
        // Covers everything from the first token's start to the last token's end, including
        // anything between them.
        return _analyzer.getTokenStream().getTextBuffer().getText(start, node.getLastToken().getEndingOffset() - start);
    }

    /**
     * The node types of the children, as "7,2,7".
     */
    protected static String types(JspNode node)
    {
        StringBuilder sb = new StringBuilder();
        // A comma goes before every entry but the first; each child is cast to JspNode.
        for (Object child : node.getChildren())
            sb.append(sb.length() == 0 ? "" : ",").append(((JspNode) child).getNodeType());
        return sb.toString();
    }
}
