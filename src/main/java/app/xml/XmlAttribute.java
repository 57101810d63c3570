/*
 * Holds one attribute's name and value. The value is turned into text on construction and back
 * into a typed value on demand.
 */
package app.xml;

import app.common.TextAppender;

import java.io.Serializable;

/**
 * A name and its value, kept as text; written as name="value" with the markup characters escaped.
 */
public final
class XmlAttribute implements Serializable
{
    public final String name;
    
    private String value;
    
    
    
    XmlAttribute(String name, Object value)
    {
        this.name = name;
        // Values are kept as text, and a null stays null instead of becoming "null".
        this.value = value == null ? null : String.valueOf(value);
    }
    
    /** @return the value converted to the given type, or null when it is missing or unfit */
    public final <T> T getValue(Class<T> type)
    {
        return XmlUtils.instantiate(type, value);
    }
    
    public final void setValue(String value)
    {
        this.value = value;
    }
    
    final XmlAttribute copy()
    {
        // The value is a String, so changing one copy's value through setValue leaves the other
        // copy alone.
        return new XmlAttribute(name, value);
    }
    
    final void writeTo(TextAppender ta)
    {
        ta.append(name, "=\"");
        
        // The ampersand is replaced first so that the & in the later entities is not escaped
        // again: a<b&c becomes a&lt;b&amp;c. A null value writes name="".
        if (value != null)
            ta.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
        
        ta.appendChar('"');
    }
}
