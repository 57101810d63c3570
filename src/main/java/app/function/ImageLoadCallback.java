package app.function;

/**
 * Takes one value.
 */
public interface ImageLoadCallback<T> {
	void accept(T value);
}
