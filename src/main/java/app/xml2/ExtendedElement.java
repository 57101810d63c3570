/*
 * Base marker type tying this package's element interfaces to the standard DOM Element.
 */
package app.xml2;

import org.w3c.dom.Element;

public interface ExtendedElement extends Element
{
}
