/*
 * Marker type for ordered sequences. It adds no methods.
 */
package app.lazy;

public interface OrderedSeq<T> extends Seq<T> {}
