/*
 * A further numeric consumer specialization, also adding no methods of its own.
 */
package app.xml2;

public interface NumericConsumerElement extends NumericConsumer
{
}
