/*
 * An element that accepts float values and can be given a text title.
 */
package app.xml2;

public interface LabeledElement extends FloatConsumer, ExtendedElement
{
    void setTitle(String title);
}
