/*
 * Two small list helpers: a fixed-size view of an array, and appending every item of an Iterable.
 */
package app.common;

import java.util.Arrays;
import java.util.List;

public final class Lists
{
    /** a fixed-size list backed by the array */
    @SafeVarargs
    public static <E> List<E> asList(E... elements)
    {
        return Arrays.asList(elements);
    }
    
    /** adds every item to the end of the list */
    public static <E> List<E> copyInto(List<E> list, Iterable<? extends E> items)
    {
        // Returns the same list it was given, so calls can chain. add fails on a fixed-size list
        // such as one made by asList.
        for (E item : items)
            list.add(item);
        
        return list;
    }
}
