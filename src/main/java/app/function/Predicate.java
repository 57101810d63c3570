/*
 * Decides whether one value matches; Seq filter, reject and findFirst take it.
 */
package app.function;

/**
 * A test on one value.
 */
public interface Predicate<T> {
	boolean test(T value);
}
