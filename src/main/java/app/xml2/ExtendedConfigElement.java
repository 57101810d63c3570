/*
 * An extended element whose configuration exposes an associated bounded element with a min/max
 * range.
 */
package app.xml2;

public interface ExtendedConfigElement extends ExtendedElement
{
    BoundedElement getRangeElement();
}
