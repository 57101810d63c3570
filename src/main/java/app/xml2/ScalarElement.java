/*
 * An extended element that also receives float values through the numeric consumer chain.
 */
package app.xml2;

public interface ScalarElement extends NumericConsumerElement, ExtendedElement
{
}
