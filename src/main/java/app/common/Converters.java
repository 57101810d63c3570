/*
 * Picks a Converter by comparing the requested Class with each supported type, accepting the
 * primitive class and its wrapper alike. int.class and Integer.class therefore get the same
 * parser. An unsupported type fails at once with IllegalArgumentException, not later when text is
 * converted.
 */
package app.common;

/**
 * Turns text into values of a type: String as it is, primitives and their wrappers by their
 * parsers.
 */
public final class Converters
{
    public interface Converter<T>
    {
        T convert(String value);
    }
    
    @SuppressWarnings("unchecked")
    public static <T> Converter<T> forType(Class<T> type)
    {
        // The number parsers throw NumberFormatException on bad text. Boolean.valueOf never throws
        // and gives false for anything but "true" in any letter case.
        final Converter<?> converter;
        
        if (type == String.class)
            converter = value -> value;
        else if (type == int.class || type == Integer.class)
            converter = Integer::valueOf;
        else if (type == long.class || type == Long.class)
            converter = Long::valueOf;
        else if (type == boolean.class || type == Boolean.class)
            converter = Boolean::valueOf;
        else if (type == float.class || type == Float.class)
            converter = Float::valueOf;
        else if (type == double.class || type == Double.class)
            converter = Double::valueOf;
        else
            throw new IllegalArgumentException("No converter for " + type);
        
        // The unchecked cast holds because int.class is itself a Class<Integer>, so the boxed
        // result matches T.
        return (Converter<T>) converter;
    }
}
