/*
 * Drives the JSP scanner over small pages and checks the tokens it returns: the kind, the exact
 * text, the unterminated flag, and that the tokens tile the input with no gaps. The scan helper
 * plays the parser's part. It tells the scanner which prefixes are actions and switches XML and
 * tag-dependent modes as start and end tags go by, so each test only compares one compact string.
 * The last test feeds 3000 seeded random inputs through the same checks.
 */
package javelin.jsp;

import static org.junit.Assert.assertEquals;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IToken;
import com.bea.compiler.TextBuffer;
import com.bea.compiler.TokenStream;
import com.bea.languages.ITransducer;
import com.bea.languages.jsp.nestedlang.TextBufferReader;

import java.util.Random;

import javelin.jsp.parserruntime.Symbol;

import org.junit.Test;

public class JspScannerTest
{
    /**
     * Scans the text as the parser drives the scanner ("jsp" and "c" are action prefixes, c:td is
     * tag-dependent, jsp:root switches to XML); gives "kind:text|" per token, "!" if unterminated.
     * The tokens must tile the text.
     */
    private static String scan(String text, boolean xml, boolean elIgnored) throws Exception
    {
        TextBuffer buffer = new TextBuffer(text);
        JspScanner s = new JspScanner(new TextBufferReader(buffer), new TokenStream(buffer, new DiagnosticList()));
        // Only the jsp and c prefixes count as actions, so <x:y> in the standard test stays plain
        // text; no attribute transducers are returned.
        s.setActionContext(new IJspActionContext()
        {
            public boolean isActionPrefix(String prefix)
            {
                return prefix.equals("jsp") || prefix.equals("c");
            }

            public ITransducer[] getAttributeTransducer()
            {
                return null;
            }
        });
        s.setXmlDoc(xml);
        s.setELIgnored(elIgnored);
        StringBuilder out = new StringBuilder();
        int pos = 0;
        // The loop stops at kind 0. Each token must start exactly where the previous one ended, so
        // any gap or overlap fails at once, and its type must match the symbol's kind.
        for (Symbol sym; (sym = s.next_token()).sym != 0; ) {
            IToken t = (IToken) sym.value;
            assertEquals(pos, t.getStartingOffset());
            assertEquals(sym.sym, t.getType());
            pos = t.getEndingOffset();
            String tx = text.substring(t.getStartingOffset(), pos);
            // Each token adds kind, colon and text, plus ! when the scanner reports it
            // unterminated; for input ${a this gives 13:${a!|.
            out.append(sym.sym).append(':').append(tx).append(s.isUnterminated() ? "!|" : "|");
            // Mode switches happen after a token, as a parser would make them: kind 2 text
            // starting <jsp:root turns on XML, kind 2 <c:td enters tag-dependent mode with c:td as
            // the closing name, and kind 3 </c:td leaves it.
            if (sym.sym == 2 && tx.startsWith("<jsp:root"))
                s.setXmlDoc(true);
            if (sym.sym == 2 && tx.startsWith("<c:td"))
                s.setTagDependent(true, "c:td");
            if (sym.sym == 3 && tx.startsWith("</c:td"))
                s.setTagDependent(false, null);
        }
        // The whole text must be covered, and a further next_token call must still return kind 0,
        // so the end of input stays stable.
        assertEquals(text.length(), pos);
        assertEquals(0, s.next_token().sym);
        return out.toString();
    }

    @Test
    public void standardSyntax() throws Exception
    {
        // Checks every standard construct in one pass. The quoted } in ${x["}"]} and the > inside
        // attribute values do not end their tokens. \${z} and <\% are escapes and stay in text,
        // and <x:y> is text because x is not an action prefix.
        assertEquals("10:a|5:<%-- c --%>|6:<%@ page x=\"1\" %>|7:<%! int i; %>|8:<%= i %>|9:<% i++; %>"
                + "|13:${x[\"}\"]}|4:<c:out value=\"<%= a > b %>\" a='>'/>|2:<c:if test=\"x\">|10:t|3:</c:if>"
                + "|10:<x:y>\\${z}<\\%<br></x:y>|",
                scan("a<%-- c --%><%@ page x=\"1\" %><%! int i; %><%= i %><% i++; %>${x[\"}\"]}"
                        + "<c:out value=\"<%= a > b %>\" a='>'/><c:if test=\"x\">t</c:if><x:y>\\${z}<\\%<br></x:y>",
                        false, false));
        // With EL ignored, ${a} and the markup after it form a single text token.
        assertEquals("10:${a}<p>|", scan("${a}<p>", false, true));
    }

    @Test
    public void unterminatedAndBadTokens() throws Exception
    {
        // Scripting and EL tokens that never close run to the end and are flagged. A tag that
        // never closes is cut back to its name, and the rest scans as text.
        assertEquals("10:x|9:<% int a = 1;!|", scan("x<% int a = 1;", false, false));
        assertEquals("13:${a!|", scan("${a", false, false));
        assertEquals("5:<%-- x!|", scan("<%-- x", false, false));
        assertEquals("1:<c:if|10: a=\"x\" <p>|1:</c:if|10: |", scan("<c:if a=\"x\" <p></c:if ", false, false));
        assertEquals("1:<c:out|10: v=\"x|", scan("<c:out v=\"x", false, false));
    }

    @Test
    public void tagDependentBodyIsText() throws Exception
    {
        // Inside c:td only the exact end tag closes the body, so </c:tdx> stays text while </c:td
        // > with a space closes it; ${z} after it is EL again.
        assertEquals("2:<c:td>|10:<% x %>${y}<c:if></c:tdx>|3:</c:td >|13:${z}|",
                scan("<c:td><% x %>${y}<c:if></c:tdx></c:td >${z}", false, false));
    }

    @Test
    public void xmlSyntax() throws Exception
    {
        // In XML mode <% is plain text but ${...} is still EL, including inside CDATA. ${c} in
        // jsp:scriptlet is text. An unclosed ${d is flagged, yet the </r> after it is still
        // scanned as an end tag.
        assertEquals("14:<?xml version=\"1.0\"?>|10:<!DOCTYPE r>|2:<r a=\"${v}>\">|5:<!-- c -->|11:<![CDATA[|10:<%x|13:${a}"
                + "|12:]]>|10:<% |13:${b}|4:<p/>|2:<jsp:scriptlet>|10:${c}|3:</jsp:scriptlet>|13:${d!|3:</r>|",
                scan("<?xml version=\"1.0\"?><!DOCTYPE r><r a=\"${v}>\"><!-- c --><![CDATA[<%x${a}]]><% ${b}<p/>"
                        + "<jsp:scriptlet>${c}</jsp:scriptlet>${d</r>", true, false));
        // A standard page whose root is jsp:root turns into a JSP document.
        assertEquals("2:<jsp:root>|4:<r/>|11:<![CDATA[|10:x!|", scan("<jsp:root><r/><![CDATA[x", false, false));
    }

    @Test
    public void anyInputTerminatesAndTiles() throws Exception
    {
        // The fixed seed 7 repeats the same 3000 inputs on each run. The pieces mix delimiters,
        // prefixes and section markers, and the modes are random, so scan's tiling checks see odd
        // combinations; an input the scanner could not finish would keep the test from completing.
        Random random = new Random(7);
        String[] parts = "< % $ { } > / \" ' : ! - [ ] ? \\ = @ a \n c:td c:x jsp:scriptlet jsp:root <![CDATA[ ]]> <?xml".split(" ");
        for (int n = 0; n < 3000; n++) {
            StringBuilder sb = new StringBuilder();
            for (int i = random.nextInt(40); i > 0; i--)
                sb.append(parts[random.nextInt(parts.length)]);
            scan(sb.toString(), random.nextBoolean(), random.nextBoolean());
        }
    }
}
