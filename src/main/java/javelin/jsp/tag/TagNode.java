package javelin.jsp.tag;

import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.TextBuffer;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.languages.ITransducer;
import com.bea.languages.jsptransition.ILangNode;

import javelin.jsp.script.XMLSimpleTransducer;

/**
 * The tree of a tag: its name and its attributes in source order.
 */
public class TagNode
{
    private static final ITransducer[] s_xmlTransducer = {new XMLSimpleTransducer()};

    public static class Tag
    {
        public String nameString;
        public IToken name;
        public ITagLibraryFeature.ITagInfoEx info;
        public Attribute attrs;

        /**
         * The file's buffer, to read the text of the tokens that element attributes are made of.
         */
        private final ITextBuffer _buffer;
        private IToken _firstToken;
        private IToken _lastToken;

        Tag(ITextBuffer buffer)
        {
            _buffer = buffer;
        }

        public String getQualifiedName()
        {
            return nameString;
        }

        public void setFirstToken(IToken token)
        {
            _firstToken = token;
        }

        public void setLastToken(IToken token)
        {
            _lastToken = token;
        }

        /**
         * Appends the attribute that a <jsp:attribute> body gives this tag. The name token is the
         * quoted value of its name attribute; the value token is the body's text, or null.
         */
        public Attribute addElementAttribute(IToken name, IToken value, boolean rtexpr, boolean trim, boolean isXml)
        {
            Attribute attr = new Attribute();
            attr.name = name;
            attr.value = value;
            attr.isExpr = rtexpr;
            attr.nameString = unquote(textOf(name));
            if (value != null) {
                // Template text of an XML document still holds its entities.
                String text = TextBuffer.transform(textOf(value), 0, isXml ? s_xmlTransducer : null).getText();
                attr.valueString = trim ? text.trim() : text;
            }
            append(attr);
            return attr;
        }

        void append(Attribute attr)
        {
            if (attrs == null) {
                attrs = attr;
                return;
            }
            Attribute last = attrs;
            while (last.next != null)
                last = last.next;
            last.next = attr;
        }

        private String textOf(IToken token)
        {
            return _buffer.getText(token.getStartingOffset(), token.getSize());
        }

        /**
         * An unterminated value has its opening quote only.
         */
        private static String unquote(String text)
        {
            if (text.length() == 0 || (text.charAt(0) != '"' && text.charAt(0) != '\''))
                return text;
            int end = text.length() > 1 && text.charAt(text.length() - 1) == text.charAt(0) ? text.length() - 1 : text.length();
            return text.substring(1, end);
        }
    }

    public static class Attribute
    {
        public Attribute next;
        public IToken name;
        /**
         * The value with its quotes, or null when the attribute has no value.
         */
        public IToken value;
        public String nameString;
        /**
         * The value without quotes and with its escapes undone.
         */
        public String valueString;
        public ILangNode node;
        public boolean isELExpr;
        public boolean isUnterminated;
        public boolean isExpr;

        public String getName()
        {
            return nameString;
        }

        public String getValue()
        {
            return valueString;
        }

        public IToken getFirstToken()
        {
            return name;
        }
    }
}
