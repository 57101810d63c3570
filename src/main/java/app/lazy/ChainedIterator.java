/*
 * Flattens a series of iterables into one iterator. The next iterable is fetched only when the
 * current one is exhausted.
 */
package app.lazy;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the iterables given by nextIterable one after another; null ends the chain.
 */
abstract class ChainedIterator<T>
	implements Iterator<T>
{
	private Iterator<T> current = Collections.emptyIterator();

	protected abstract Iterable<T> nextIterable();

	@Override
	public final boolean hasNext() {
		// Loops past empty iterables. Once nextIterable gives null, current stays null, and every
		// later hasNext is false without asking again.
		while (current != null && !current.hasNext()) {
			final Iterable<T> iterable = nextIterable();
			current = iterable == null ? null : iterable.iterator();
		}
		return current != null;
	}

	@Override
	public final T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return current.next();
	}
}
