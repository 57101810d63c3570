/*
 * An element carrying an integer min/max range, with the same members as the bounded element type.
 */
package app.xml2;

public interface RangeElement extends Range, ExtendedElement
{
}
