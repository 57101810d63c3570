/*
 * Turns a compute-next function into an iterator: hasNext fetches one value ahead and next hands
 * it out.
 */
package app.lazy;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the values of computeNext, asked one at a time; null ends the iteration.
 */
abstract class LazyIterator<T>
	implements Iterator<T>
{
	private T next;
	private boolean done;

	protected abstract T computeNext();

	@Override
	public final boolean hasNext() {
		if (next == null && !done) {
			next = computeNext();
			// Once computeNext returns null, done stays true and computeNext is never called
			// again. For the same reason, null cannot be an element.
			done = next == null;
		}
		return next != null;
	}

	@Override
	public final T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		final T result = next;
		next = null;
		return result;
	}
}
