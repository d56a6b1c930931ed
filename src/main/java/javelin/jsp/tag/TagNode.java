package javelin.jsp.tag;

import com.bea.compiler.IToken;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.languages.jsptransition.ILangNode;

/**
 * The tree of a tag (SKELETON).
 */
public class TagNode
{
    public static class Tag
    {
        public String nameString;
        public IToken name;
        public ITagLibraryFeature.ITagInfoEx info;
        public Attribute attrs;

        public String getQualifiedName()
        {
            return nameString;
        }

        public void setFirstToken(IToken token)
        {
        }

        public void setLastToken(IToken token)
        {
        }

        public Attribute addElementAttribute(IToken name, IToken value, boolean rtexpr, boolean trim, boolean isXml)
        {
            return null;
        }
    }

    public static class Attribute
    {
        public Attribute next;
        public IToken name;
        public IToken value;
        public String nameString;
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
