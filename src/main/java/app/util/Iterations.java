/*
 * Feeds each element of an Iterable to a callback, in iteration order.
 */
package app.util;

import app.function.ImageLoadCallback;

public final class Iterations {

	public static <T> void forEach(final Iterable<? extends T> source, final ImageLoadCallback<? super T> callback) {
		for (final T element : source)
			callback.accept(element);
	}
}
