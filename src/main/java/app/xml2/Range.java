/*
 * Integer lower and upper bounds, each read and written independently; nothing here requires min
 * to stay at or below max.
 */
package app.xml2;

public interface Range
{
    int getMin();

    void setMin(int value);

    int getMax();

    void setMax(int value);
}
