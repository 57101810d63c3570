/*
 * Adds an ordered attribute list to XmlNode and writes the attributes right after the tag name.
 * Attributes are looked up by name and the first match wins. The getters differ only in what they
 * do when the attribute is missing: throw, return null, return "", or return a fallback the caller
 * gives. Copies duplicate the child tree through XmlNode.copy and then copy each attribute.
 */
package app.xml;

import app.common.TextAppender;
import app.lazy.Seqs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public
class XmlElement extends XmlNode
{
    @Override
    public Object clone()
    {
        return copyElement();
    }



    @Override
    protected XmlNode newInstance()
    {
        return newElement();
    }
    
    @Override
    public final XmlNode copy()
    {
        return copyElement();
    }
    
    
    
    /**
     * Keeps insertion order, which is also the write order. Names are not required to be unique.
     */
    public final List<XmlAttribute> attributes = new ArrayList<>();

    
    
    XmlElement(String name)
    {
        super(name);
    }

    private void addAttribute(XmlAttribute a)
    {
        attributes.add(a);
    }

    public final XmlAttribute getAttributeNode(final String name)
    {
        // Objects.equals lets a null name match an attribute whose name is null; the first match
        // is returned.
        return Seqs.of(attributes).<XmlAttribute>findFirst(element -> Objects.equals(element.name, name));
    }
    
    @Override
    protected final void writeName(TextAppender endText)
    {
        super.writeName(endText);
        
        // Each attribute writes into the appender returned by attributeWriter.
        attributes.forEach(a -> a.writeTo(endText.attributeWriter()));
    }
    
    /**
     * Builds a bare element with the same name; copy uses it through newInstance before filling in
     * children, value and attributes.
     */
    protected XmlElement newElement()
    {
        return new XmlElement(name);
    }

    /**
     * Always appends, so setting a name that already exists adds a second attribute, and lookups
     * keep returning the first one.
     */
    public final XmlElement setAttribute(String name, Object value)
    {
        addAttribute(new XmlAttribute(name, value));
        
        return this;
    }
    
    public final String getAttributeValue(String name)
    {
        return getAttribute(name, String.class, "");
    }
    
    public final String getStringAttribute(String name)
    {
        return getAttribute(name, String.class);
    }
    
    /** @return the attribute's text, or null when it is missing */
    public final String getAttribute(String name)
    {
        return getAttribute(name, String.class, null);
    }
    
    public final <T> T getAttribute(String name, Class<T> returnType)
    {
        XmlAttribute attribute = getAttributeNode(name);
        
        // A missing attribute raises XmlException naming this element and the attribute.
        if (attribute == null)
            throw new XmlException(this, name, (byte) 0);
        
        return attribute.getValue(returnType);
    }
    
    public final <T> T getAttribute(String name, Class<T> returnType, T errorValue)
    {
        XmlAttribute attribute = getAttributeNode(name);
        
        return attribute != null ? attribute.getValue(returnType) : errorValue;
    }
    
    private XmlElement copyElement()
    {
        // super.copy builds the node through newInstance and copies children, name, value and the
        // CDATA flag; the attributes are copied afterward.
        XmlElement newElement = (XmlElement) super.copy();
        
        for (XmlAttribute attr : attributes)
        {
            newElement.addAttribute(attr.copy());
        }
        
        return newElement;
    }
}
