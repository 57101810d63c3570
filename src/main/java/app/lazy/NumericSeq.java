/*
 * Sequence of numbers that can also report its total as a Number.
 */
package app.lazy;

public interface NumericSeq<N extends Number> extends Seq<N> {
	Number total();
}
