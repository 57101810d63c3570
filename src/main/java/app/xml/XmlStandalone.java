/*
 * A node named standalone that may hold no children; newInstance returns another empty node of
 * this class.
 */
package app.xml;

/**
 * The document's standalone part, written after the declaration when it has a value.
 */
final
class XmlStandalone extends XmlNode
{
    XmlStandalone()
    {
        super("standalone");
    }
    
    @Override
    protected final XmlNode newInstance()
    {
        return new XmlStandalone();
    }
    
    @Override
    protected final boolean acceptsChildren()
    {
        return false;
    }
}
