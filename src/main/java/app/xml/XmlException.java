/*
 * Unchecked exception for XML errors that can carry the node involved. toString appends that
 * node's compact form on a new line, as in "XmlException: <message> :\n<a .../>".
 */
package app.xml;

import app.common.Strings;

public final
class XmlException extends RuntimeException
{
    private final XmlNode node;



    private XmlException(XmlNode node, String message)
    {
        super(message, null);
        this.node = node;
    }
    
    public XmlException(XmlNode node, String attribute, byte ignore)
    {
        // Used by the attribute getters when a named attribute is missing; the attribute name is
        // formatted into the message.
        this(node, Strings.format("Invalid or missing reference of ''{0}''", new Object[]{attribute}));
    }

    public XmlException(String message)
    {
        super(message);
        this.node = null;
    }
    
    @Override
    public final String toString()
    {
        return getClass().getSimpleName() +
                ": " + getMessage() +
                (node == null ? "" : " :\n" + node.toCompactString());
    }
}
