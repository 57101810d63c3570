/*
 * Marker type returned by sorted, sortedNatural and reversed. It adds no methods.
 */
package app.lazy;

public interface SortedSeq<T> extends Seq<T> {}
