/*
 * Lazily filters the source with a predicate that receives each element's position as well as the
 * element.
 */
package app.lazy;

import app.function.IndexedPredicate;

import java.util.Iterator;

final class IndexedFilterSeq<T>
	extends IterableSeq<T>
{
	private final IndexedPredicate<Integer, ? super T> indexedPredicate;
	
	IndexedFilterSeq(final Seq<T> source, final IndexedPredicate<Integer, ? super T> indexedPredicate) {
		super(source);
		this.indexedPredicate = indexedPredicate; 
	}
	
	@Override
	public final Iterator<T> iterator() {
		final Iterator<T> iterator = base().iterator();
		return new LazyIterator<T>() {
			int i = 0;
			@Override
			protected final T computeNext() {
				T element;
				do {
					element = (iterator.hasNext()) ? iterator.next() : null;
					// The counter rises before the test, so the first element is tested at
					// position 1. For a, b, c with an even-position test, only b passes. A null
					// element stops the search and is returned.
					++i;
					if (element == null)
						break;
					else if (indexedPredicate.test(i, element))
						break;
				}
				while (true);
				return element;
			}
		};
	}
}
