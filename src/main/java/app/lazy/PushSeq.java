/*
 * Marker for sequences that GroupedSeq drains through a callback instead of a for-each loop.
 */
package app.lazy;

public interface PushSeq<T> extends Seq<T> {}
