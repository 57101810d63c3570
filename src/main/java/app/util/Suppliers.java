/*
 * Computes one value lazily and caches it. get is synchronized, so the source runs only once even
 * under concurrent calls.
 */
package app.util;

import app.function.ImageSupplier;

/**
 * Computes the value of its source on the first get and returns that same value afterwards.
 */
public final class Suppliers<T>
	implements ImageSupplier<T>
{
	private ImageSupplier<? extends T> source;
	private T value;

	private Suppliers(final ImageSupplier<? extends T> source) {
		this.source = source;
	}

	public static <T> Suppliers<T> memoize(final ImageSupplier<? extends T> source) {
		return new Suppliers<T>(source);
	}

	@Override
	public final synchronized T get() {
		if (source != null) {
			value = source.get();
			// Clearing source marks the value as computed, so even a null result is cached and
			// never recomputed; the source object is also released.
			source = null;
		}
		return value;
	}
}
