/*
 * Sequence whose iterator first drops source elements while a TakeCounter accepts them, then
 * passes on the rest unchanged. The count resets on each call to iterator().
 */
package app.lazy;

import app.function.Predicate;

import java.util.Iterator;

final class TakeSeq<T> 
	extends AbstractSeq<T>
{
	private final Seq<T> source;
	private final Predicate<? super T> limiter;
	int count = 0;
	
	TakeSeq(final Seq<T> source, int max) {
		this.source = source;
		this.limiter = new TakeCounter(this, max);
	}
	
	@Override
	public final Iterator<T> iterator() {
		this.count = 0;
		final Iterator<T> iterator = source.iterator();		
		return new LazyIterator<T>() {
			private boolean firstCall = true;
			@Override
			protected final T computeNext() {
				T next;
				if (firstCall) {
					// drop leading elements while the counter accepts them
					do {
						// Trace for max 2 and a, b, c, d: a and b are dropped at counts 1 and 2, c
						// fails at count 3 and is returned, and d follows. A null element also
						// ends the drop loop.
						next = (iterator.hasNext()) ? iterator.next() : null;
					}
					while (next != null && limiter.test(next));
					firstCall = false;
				}
				else {
					next = (iterator.hasNext()) ? iterator.next() : null;				
				}
				return next;
			}
		};
	}
}
