/*
 * A callback contract that receives a single primitive float value, so no boxing is involved.
 */
package app.xml2;

public interface FloatConsumer
{
    public void accept(float arg);
}
