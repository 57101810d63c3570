package app.xml2;

/**
 * Something an XML tree can be read from.
 */
public interface XmlSource
{
}
