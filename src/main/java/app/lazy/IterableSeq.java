/*
 * Wraps any Iterable as a Seq, calling its iterator anew on each pass, so a lambda source
 * recomputes its elements every time.
 */
package app.lazy;

import java.util.Iterator;

/**
 * A Seq over any iterable, read again on every iteration.
 */
public class IterableSeq<T>
	extends AbstractSeq<T>
{
	private final Iterable<T> base;

	public IterableSeq(final Iterable<T> base) {
		if (base == null) throw new NullPointerException();
		this.base = base;
	}

	protected Iterable<T> base() {
		return base;
	}

	@Override
	public Iterator<T> iterator() {
		return base.iterator();
	}
}
