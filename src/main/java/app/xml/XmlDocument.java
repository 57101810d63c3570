/*
 * Represents a whole XML document: a declaration, an optional standalone part, and child nodes of
 * which at most one may be an element. writeTo emits the declaration first, then the standalone
 * part if it has a value, then the children when indenting. copy and clone build a new document
 * through XmlNode.copy and then carry over the standalone part and the encoding.
 */
package app.xml;

import app.common.TextAppender;
import app.lazy.Seqs;

public final
class XmlDocument
extends XmlNode
{
    @Override
    public final Object clone()
    {
        return copyDocument();
    }



    @Override
    protected final XmlNode newInstance()
    {
        return new XmlDocument();
    }
    
    @Override
    public final XmlNode copy()
    {
        return copyDocument();
    }
    
    
    
    private XmlStandalone standalone;
    private final XmlDeclaration declaration;



    public XmlDocument()
    {
        // Defaults to version "1.0" with encoding "UTF-8".
        this("1.0", "UTF-8");
    }

    private XmlDocument(String version, String encoding)
    {
        // A document has no tag name, so name stays null.
        super(null);
        
        declaration = new XmlDeclaration(version, encoding);
    }

    
    
    @Override
    protected final boolean acceptsValue()
    {
        return false;
    }

    @Override
    protected final void writeTo(TextAppender endText, boolean indent)
    {
        declaration.writeTo(endText, indent);
        
        // The standalone part is written on its own line, and only when it is present and holds a
        // value.
        if (standalone != null && standalone.hasValue())
        {
            standalone.writeTo(endText.newLine(), indent);
        }
        
        endText.indent();
        
        // Children are written only in indented mode; compact output shows only the declaration
        // and the standalone part.
        if (indent)
            writeChildren(endText);
        
        endText.newLine();
    }
    
    public final String getEncoding()
    {
        // Falls back to "UTF-8" when the declaration has no encoding attribute.
        return declaration.getAttribute("encoding", String.class, "UTF-8");
    }
    
    public final XmlDocument setEncoding(String value)
    {
        declaration.getAttributeNode("encoding").setValue(value);
        
        return this;
    }
    
    @Override
    public final XmlNode setValue(String value)
    {
        throw new XmlException("XmlDocument cannot have value");
    }

    @Override
    public final String toCompactString()
    {
        // Returns only the declaration's text and leaves out the children.
        return declaration.toString();
    }
    
    private XmlDocument copyDocument()
    {
        // super.copy goes through newInstance, so the copy starts from a default declaration
        // before the encoding is copied in.
        XmlDocument newDocument = (XmlDocument)super.copy();
        
        if (standalone != null)
            newDocument.standalone = (XmlStandalone) standalone.copy();
        
        newDocument.setEncoding(getEncoding());
        
        return newDocument;
    }
    
    public final XmlNode getRootElement()
    {
        // Returns the first child whatever its type; the children are not filtered to elements.
        return Seqs.of(children).first();
    }

    @Override
    protected final void addChild(XmlNode node)
    {
        // Only XmlElement children count toward the single-root rule. Because addElement calls
        // addChild before adding, a second addElement on a document throws.
        if (node instanceof XmlElement)
        {
            if (this.getElements().hasIndex(0))
                throw new XmlException("Well formed Xml documents must have a single root node");
        }
        
        super.addChild(node);
    }
}
