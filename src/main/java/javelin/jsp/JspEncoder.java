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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The encoding of a JSP page: the one its context configures, else the one the page declares
 * (pageEncoding, or the charset of contentType), else ISO-8859-1.
 */
public class JspEncoder implements IEncoding
{
    private static final Pattern s_pageEncoding = Pattern.compile("<%@\\s*page\\b[^%]*?\\bpageEncoding\\s*=\\s*[\"']([^\"']+)[\"']");
    private static final Pattern s_contentType = Pattern.compile("<%@\\s*page\\b[^%]*?\\bcontentType\\s*=\\s*[\"'][^\"']*?charset\\s*=\\s*([^\"';\\s]+)");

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
     * The encoding the text declares, or the configured one, which wins; null when neither.
     */
    public String findDeclaredEncoding(String text)
    {
        if (_configured != null)
            return _configured;
        Matcher m = s_pageEncoding.matcher(text);
        if (m.find())
            return m.group(1);
        m = s_contentType.matcher(text);
        if (m.find())
            return m.group(1);
        return null;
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
