/*
 * Extends the DOM Document to expose its root and configuration elements as this package's
 * extended element types.
 */
package app.xml2;

import org.w3c.dom.Document;

public interface XmlDocument extends XmlSource, Document
{
    public ExtendedElement getRootElement();

    public ExtendedConfigElement getConfigElement();
}
