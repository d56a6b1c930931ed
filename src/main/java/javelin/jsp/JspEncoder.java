package javelin.jsp;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The encoding of a JSP page: the one its context configures, else the one the page declares
 * (pageEncoding, or the charset of contentType), else ISO-8859-1.
 */
public class JspEncoder implements IEncoding
{
    private static final Pattern s_charset = Pattern.compile("charset\\s*=\\s*([^\"';\\s]+)");

    private String _configured;

    public JspEncoder()
    {
    }

    public IEncoding getContextEncoding(IFile file, IEncoding.Context context)
    {
        JspEncoder encoder = new JspEncoder();
        encoder._configured = context == null ? null : context.getEncoding(file);
        return encoder;
    }

    /**
     * The encoding the text declares, or the configured one, which wins; null when neither. The
     * page and tag directives are read as the parser reads them: JSP comments and scripting
     * elements are skipped, and each attribute value runs to its closing quote.
     */
    public String findDeclaredEncoding(String text)
    {
        if (_configured != null)
            return _configured;
        String charset = null;
        for (int i = text.indexOf("<%"); i >= 0; i = text.indexOf("<%", i)) {
            if (!text.startsWith("<%@", i)) {
                i = text.startsWith("<%--", i) ? text.indexOf("--%>", i + 4) : text.indexOf("%>", i + 2);
                if (i < 0)
                    break;
                continue;
            }
            int start = i + 3;
            while (start < text.length() && Character.isWhitespace(text.charAt(start)))
                start++;
            int end = start;
            while (end < text.length() && Character.isLetter(text.charAt(end)))
                end++;
            String directive = text.substring(start, end);
            Map<String, String> attrs = new HashMap<String, String>();
            i = readAttributes(text, end, attrs);
            if (!directive.equals("page") && !directive.equals("tag")) //$NON-NLS-1$ //$NON-NLS-2$
                continue;
            if (attrs.containsKey("pageEncoding")) //$NON-NLS-1$
                return attrs.get("pageEncoding"); //$NON-NLS-1$
            String type = directive.equals("page") ? attrs.get("contentType") : null; //$NON-NLS-1$ //$NON-NLS-2$
            Matcher m = type == null ? null : s_charset.matcher(type);
            if (charset == null && m != null && m.find())
                charset = m.group(1);
        }
        return charset;
    }

    /**
     * Reads the name="value" attributes from i up to the directive's "%>" and returns the offset
     * past it. A backslash escapes the character after it.
     */
    private static int readAttributes(String text, int i, Map<String, String> attrs)
    {
        String name = null;
        while (i < text.length() && !text.startsWith("%>", i)) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                StringBuilder value = new StringBuilder();
                for (i++; i < text.length() && text.charAt(i) != c; i++) {
                    if (text.charAt(i) == '\\' && i + 1 < text.length())
                        i++;
                    value.append(text.charAt(i));
                }
                if (name != null)
                    attrs.put(name, value.toString());
                name = null;
                i++;
            } else if (Character.isLetter(c)) {
                int start = i;
                while (i < text.length() && Character.isLetterOrDigit(text.charAt(i)))
                    i++;
                name = text.substring(start, i);
            } else
                i++;
        }
        return i + 2;
    }

    public String getDefaultEncoding()
    {
        return "ISO-8859-1";
    }

    /**
     * Reads the stream with the encoding it declares, else the default.
     */
    public Reader getReader(InputStream in) throws IOException
    {
        byte[] bytes = readAll(in);
        String encoding = findDeclaredEncoding(new String(bytes, "ISO-8859-1"));
        if (encoding == null || !isSupported(encoding))
            encoding = getDefaultEncoding();
        return new InputStreamReader(new ByteArrayInputStream(bytes), encoding);
    }

    private static boolean isSupported(String encoding)
    {
        try {
            return Charset.isSupported(encoding);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The encoding of a JSP document: its prolog's encoding or byte-order mark, else UTF-8.
     */
    public static class JspxEncoder extends JspEncoder
    {
        private static final Pattern s_prologEncoding = Pattern.compile("^\\s*<\\?xml\\b[^?]*?\\bencoding\\s*=\\s*[\"']([^\"']+)[\"']");

        public JspxEncoder()
        {
        }

        public String findDeclaredEncoding(String text)
        {
            Matcher m = s_prologEncoding.matcher(text);
            return m.find() ? m.group(1) : null;
        }

        public String getDefaultEncoding()
        {
            return "UTF-8";
        }

        /**
         * A byte-order mark decides before the prolog does.
         */
        public Reader getReader(InputStream in) throws IOException
        {
            byte[] bytes = readAll(in);
            int b0 = bytes.length > 1 ? bytes[0] & 0xff : 0;
            int b1 = bytes.length > 1 ? bytes[1] & 0xff : 0;
            if (b0 == 0xef && b1 == 0xbb && bytes.length > 2 && (bytes[2] & 0xff) == 0xbf)
                return new InputStreamReader(new ByteArrayInputStream(bytes, 3, bytes.length - 3), "UTF-8");
            if (b0 == 0xfe && b1 == 0xff)
                return new InputStreamReader(new ByteArrayInputStream(bytes, 2, bytes.length - 2), "UTF-16BE");
            if (b0 == 0xff && b1 == 0xfe)
                return new InputStreamReader(new ByteArrayInputStream(bytes, 2, bytes.length - 2), "UTF-16LE");
            return super.getReader(new ByteArrayInputStream(bytes));
        }
    }
}
