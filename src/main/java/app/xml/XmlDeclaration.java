/*
 * Models the "<?xml ...?>" declaration as an element named "?xml" that carries version and
 * encoding attributes. It refuses children and values, and writes itself as "<", then the name
 * with its attributes, then "?>", with no closing tag.
 */
package app.xml;

import app.common.TextAppender;

public final 
class XmlDeclaration
extends XmlElement
{
    @Override
    protected final XmlElement newElement()
    {
        return copyElement();
    }
    
    @Override
    protected final XmlNode newInstance()
    {
        return copyElement();
    }
    
    
    
    XmlDeclaration(String version, String encoding)
    {
        super("?xml");
        
        setAttribute("version", version);
        setAttribute("encoding", encoding);
    }
    
    /**
     * Returning false makes addChild, and so addElement, throw XmlException.
     */
    @Override
    protected final boolean acceptsChildren()
    {
        return false;
    }
    
    /**
     * Returning false makes setValue throw XmlException.
     */
    @Override
    protected final boolean acceptsValue()
    {
        return false;
    }
    
    private XmlDeclaration copyElement()
    {
        return new XmlDeclaration(getStringAttribute("version"), value);
    }
    
    @Override
    protected final void writeTo(TextAppender ta, boolean indent)
    {
        ta.append("<");
        writeName(ta);
        
        ta.append("?>");
    }
}
