/*
 * Copies boxed longs into a primitive array.
 */
package app.common.primitives;

import java.util.Collection;

public final class Longs
{
    /** the values in the collection's iteration order */
    public static long[] toArray(Collection<Long> values)
    {
        // The array is sized from size() first, so the collection must not change while it is
        // copied. A null element throws NullPointerException on unboxing.
        final long[] array = new long[values.size()];
        int i = 0;
        
        for (Long value : values)
            array[i ++] = value;
        
        return array;
    }
}
