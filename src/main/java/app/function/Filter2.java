package app.function;

/**
 * A test on one value.
 */
public interface Filter2<T> {
	boolean test(T value);
}
