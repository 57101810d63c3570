/*
 * Sequence that passes on source elements while a CountedFilter keeps accepting them. The counter
 * lives in the sequence's count field, which every call to iterator() resets to zero, so all
 * iterators share one count.
 */
package app.lazy;

import app.function.Predicate;

import java.util.Iterator;

final class CountedFilterSeq<T> 
	extends AbstractSeq<T>
{
	private final Seq<T> source;
	private final Predicate<? super T> predicate;
	int count = 0;
	
	CountedFilterSeq(final Seq<T> source, int limit) {
		this.source = source;
		this.predicate = new CountedFilter(this, limit);
	}
	
	@Override
	public final Iterator<T> iterator() {
		final Iterator<T> iterator = source.iterator();
		this.count = 0;
		
		return new LazyIterator<T>() {
			@Override
			protected final T computeNext() {
				// ends once the counter stops accepting elements
				T result = null;
				if (iterator.hasNext()) {
					final T next = iterator.next();
					if (predicate.test(next))
						result = next;
				}
				return result;
			}
		};
	}
}
