/*
 * Exposes only the Iterable face of a source, so Seqs.of can hand a WrappedIterable to IterableSeq
 * without its concrete type showing. iterator() delegates directly to the source.
 */
package app.lazy;

import java.util.Iterator;

final class IterableWrapper<T>
	implements Iterable<T>
{
	private final Iterable<T> source;
	
	private IterableWrapper(final Iterable<T> source) {
		this.source = source;
	}
	
	public static <T> Iterable<T> of(final Iterable<T> source) {
		return new IterableWrapper<T>(source);
	}
	
	@Override
	public final Iterator<T> iterator() {
		return source.iterator();
	}
}
