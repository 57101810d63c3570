/*
 * A float consumer specialization that declares no methods of its own.
 */
package app.xml2;

public interface NumericConsumer extends FloatConsumer
{
}
