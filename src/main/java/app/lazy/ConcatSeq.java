/*
 * Lazily concatenates iterables. Each new iterator feeds the stored sources to ChainedIterator in
 * array order and returns null after the last one.
 */
package app.lazy;

import java.util.Iterator;

final class ConcatSeq<T>
	extends AbstractSeq<T>
{
	private final Iterable[] sources;
	
	ConcatSeq(final Iterable ... sources) {
		this.sources = sources;
	}
	
	@Override
	public final Iterator<T> iterator() {
		return new ChainedIterator<T>() {
			private int index = 0;
			@Override
			protected final Iterable<T> nextIterable() {
				return index < sources.length ? sources[index++] : null;
			}
		};
	}
}
