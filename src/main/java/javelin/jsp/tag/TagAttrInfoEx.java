/*
 * Describes one tag attribute, extending the servlet TagAttributeInfo with a description, a
 * category, an introspected Java type, an optional bean property descriptor and further named
 * string properties. The category has its own field, while any other property goes into a map
 * created on first set. write and read serialize every field except the property descriptor in one
 * matched order, and read rebuilds the object through the nine-argument constructor. equals
 * compares the same fields that hashCode sums, so equal attributes hash alike.
 */
package javelin.jsp.tag;

import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.taginfo.IAttribute;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import javax.servlet.jsp.tagext.TagAttributeInfo;

import workshop.util.ArrayMap;

public class TagAttrInfoEx extends TagAttributeInfo implements ITagLibraryFeature.ITagAttrInfoEx, IAttribute
{
    String _description;
    String _category;
    String _introspectedType;
    /**
     * Declared type name; when it is null getTypeName reports "java.lang.String".
     */
    String _type;
    boolean _isIntrospected;
    PropertyDescriptor _pd;
    /**
     * Holds every property set through setPropertyEx except the category, and stays null until the
     * first such set.
     */
    private Map _properties;

    ///////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTORS
    //
    ///////////////////////////////////////////////////////////////////////////

    public TagAttrInfoEx (String name, boolean required, String type,
        String introspectedType, boolean reqTime, String description,
        boolean isIntrospected, boolean isFragment, PropertyDescriptor pd)
    {
        // Passes fragment before description to the seven-argument constructor, the reverse of
        // this constructor's order, then records the introspection flag and descriptor that the
        // other constructors leave false and null.
        this(name, required, type, introspectedType, reqTime, isFragment, description);
        _isIntrospected = isIntrospected;
        _pd = pd;
    }

    public TagAttrInfoEx (String name, boolean required, String type,
        String introspectedType, boolean reqTime, String description)
    {
        this(name, required, type, introspectedType, reqTime, false, description);
    }

    public TagAttrInfoEx (String name, boolean required, String type,
        String introspectedType, boolean reqTime, boolean fragment, String description)
    {
        // The type is also kept in _type so that getTypeName can substitute "java.lang.String"
        // when it is null.
        super(name, required, type, reqTime, fragment);
        _description = description;
        _introspectedType = introspectedType;
        _type = type;
        _isIntrospected = false;
    }

    public static TagAttrInfoEx read (ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        String name = (String) in.readObject();
        boolean required = in.readBoolean();
        String type = (String) in.readObject();
        String introspectedType = (String) in.readObject();
        boolean reqTime = in.readBoolean();
        String description = (String) in.readObject();
        boolean isIntrospected = in.readBoolean();
        boolean isFragment = in.readBoolean();
        // The property descriptor is not serialized, so it is always null after reading, and an
        // attribute that had one will not equal its copy.
        TagAttrInfoEx attr = new TagAttrInfoEx(name, required, type, introspectedType,
                                               reqTime, description, isIntrospected,
                                               isFragment, null);
        // Category and properties are set after construction because no constructor takes them.
        attr._category = (String) in.readObject();
        attr._properties = (Map) in.readObject();
        return attr;
    }

    public void write (ObjectOutputStream out) throws IOException
    {
        out.writeObject(super.getName());
        out.writeBoolean(super.isRequired());
        // Writes the defaulted type name, so an attribute with a null type reads back with
        // "java.lang.String".
        out.writeObject(getTypeName());
        out.writeObject(_introspectedType);
        out.writeBoolean(super.canBeRequestTime());
        out.writeObject(_description);
        out.writeBoolean(_isIntrospected);
        out.writeBoolean(isFragment());
        out.writeObject(_category);
        out.writeObject(_properties);
    }

    public boolean equals (Object o)
    {
        if (!(o instanceof TagAttrInfoEx))
            return false;

        TagAttrInfoEx attr = (TagAttrInfoEx) o;

        if (!safeCompare(getName(), attr.getName())) return false;
        if (!safeCompare(getTypeName(), attr.getTypeName())) return false;

        if (canBeRequestTime() != attr.canBeRequestTime()) return false;
        if (isRequired() != attr.isRequired()) return false;

        if (!safeCompare(_description, attr._description)) return false;

        if (isIntrospected() != attr.isIntrospected()) return false;

        if (isFragment() != attr.isFragment()) return false;
        if (!safeCompare(_category, attr._category)) return false;
        if (!safeCompare(_introspectedType, attr._introspectedType)) return false;

        if (!safeCompare(_properties, attr._properties)) return false;
        if (!safeCompare(_pd, attr._pd)) return false;

        return true;
    }

    private boolean safeCompare (Object o1, Object o2)
    {
        // Two nulls are equal, and a null against a non-null value is unequal.
        if (o1 != null && o2 != null)
            return o1.equals(o2);

        return (o1 == o2);
    }

    public int hashCode()
    {
        // Each true boolean adds one and each non-null field adds its own hash.
        int code = 0;
        code += getName().hashCode();

        if (getTypeName() != null)
            code += getTypeName().hashCode();

        if (canBeRequestTime())
            code ++;
        if (isRequired())
            code ++;

        if (_description != null)
            code += _description.hashCode();

        if (isIntrospected())
            code ++;

        if (isFragment())
            code ++;

        if (_category != null)
            code += _category.hashCode();

        if (_introspectedType != null)
            code += _introspectedType.hashCode();

        if (_properties != null)
            code += _properties.hashCode();

        if (_pd != null)
            code += _pd.hashCode();

        return code;
    }

    /**
    * Constructs a TagAttrInfoEx object for the name.
    *
    * @param name   Name of the attribute
    * @param required   Is the attribute required?
    * @param type   Type name of the attribute
    * @param reqTime   Can the attribute hold a request-time value?
    */
    public TagAttrInfoEx(String name, boolean required, String type, boolean reqTime)
    {
        // Leaves the introspected type and description null and the attribute not a fragment.
        this(name, required, type, null, reqTime, null);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // INTERFACE: com.bea.compiler.jsp.ITagLibraryFeature.ITagAttrInfoEx
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Text to insert after the attribute name.
     *
     * @return the assignment text
     */
    public String getAssignmentText()
    {
        // Returns an equals sign followed by an empty pair of double quotes;
        // getAssignmentValuePosition gives 2, the index between those quotes, since '=' is at 0
        // and the opening quote at 1.
        return "=\"\"";
    }


    /**
     * Position of the value inside the assignment text.
     *
     * @return - an offset from the beginning of the assignment text
     */
    public int getAssignmentValuePosition()
    {
        return 2;
    }

    public String getPropertyEx (String prop)
    {
        // The category is answered from its own field; any other name is looked up in the map, and
        // null is returned when the map was never created.
        if (prop.equals(PROP_CATEGORY))
            return _category;

        return (String) (_properties == null ? null : _properties.get(prop));
    }

    public void setPropertyEx(String prop, String value)
    {
        if (prop.equals(PROP_CATEGORY))
            _category = value;
        else
        {
            if (_properties == null)
                _properties = new ArrayMap();
            _properties.put(prop, value);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // INTERFACE: com.bea.compiler.jsp.taginfo.IAttribute
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @return Attribute description or null if not available
     */
    public String getInfoString()
    {
        return _description;
    }

    /**
     * @return String name of introspected Java type
     */
    public String getIntrospectedTypeName()
    {
        return _introspectedType;
    }

    public String getTypeName()
    {
        return _type != null ? _type : "java.lang.String";
    }

    /**
     * Sets the introspected type; also fills in the type if none was set.
     *
     * @param typeName - String name of introspected Java type
     */
     public void setIntrospectedTypeName( String typeName )
     {
         _introspectedType = typeName;
         if (_type == null)
         {
             // Only fills a missing type: a request-time attribute or a null introspected type
             // gets "java.lang.String", otherwise the introspected type is used, so "int" becomes
             // the type only when the attribute cannot take a request-time value.
             _type = (canBeRequestTime() || _introspectedType == null)
                         ? "java.lang.String" : _introspectedType;
         }
     }

    /**
     * @return true - if attribute was created by introspection of Java type
     */
    public boolean isIntrospected()
    {
        return _isIntrospected;
    }

    public PropertyDescriptor getPropertyDescriptor()
    {
        return _pd;
    }

    public void setPropertyDescriptor(PropertyDescriptor pd)
    {
        _pd = pd;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // ITagAttrInfoEx: Additional methods
    //
    ///////////////////////////////////////////////////////////////////////////

    public boolean isHidden()
    {
        String propHidden = getPropertyEx( PROP_HIDDEN );
        boolean f = false;
        if( propHidden != null )
            f = Boolean.valueOf( propHidden ).booleanValue();

        // A deprecated attribute is hidden even when the hidden property is absent or false.
        return f || isDeprecated();
    }

    public boolean isDeprecated()
    {
        // Boolean.valueOf is true only for "true" in any letter case, so any other text counts as
        // not deprecated.
        String propDeprecated = getPropertyEx( PROP_DEPRECATED );
        if( propDeprecated == null )
            return false;
        else
            return Boolean.valueOf( propDeprecated ).booleanValue();
    }
}
