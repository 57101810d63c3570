/*
 * A labeled element variant that declares no members beyond the inherited title and float methods.
 */
package app.xml2;

public interface TitledElement extends LabeledElement
{
}
