/*
 * Converts a string to the given type using Converters.forType; a null input, or any exception
 * during conversion, yields null.
 */
package app.xml;

import app.common.Converters;

public final
class XmlUtils
{
    public static <T> T instantiate(final Class<T> type, String value)
    {
        Object instance = null;
        
        if (value != null)
        {
            try
            {
                instance = Converters.forType(type).convert(value);
            }
            catch(Exception ignore) {}
        }
        return (T) instance;
    }
}
