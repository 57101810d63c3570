/*
 * Tests a value together with its position, as the Seq filter passes both index and element.
 */
package app.function;

/**
 * A test on a value and its index.
 */
public interface IndexedPredicate<I, T> {
	boolean test(I index, T value);
}
