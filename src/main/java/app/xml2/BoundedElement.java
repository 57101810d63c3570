/*
 * Marks a DOM element that also carries an integer minimum and maximum.
 */
package app.xml2;

public interface BoundedElement extends Range, ExtendedElement
{
}
