/*
 * Adapts a Collection to Seq by iterating it directly. size, isEmpty and contains are delegated to
 * the collection, where the base class would otherwise make a full pass.
 */
package app.lazy;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A Seq over a collection; size and contains are the collection's own.
 */
public class CollectionSeq<T>
	extends AbstractSeq<T>
{
	private final Collection<T> backing;

	public CollectionSeq(final Collection<T> backing) {
		// Rejects null at once, so every later call can use backing without a check.
		if (backing == null) throw new NullPointerException();
		this.backing = backing;
	}

	protected Collection<T> backing() {
		return backing;
	}

	/**
	 * Read-only and live: later changes of the backing collection show through.
	 */
	protected final Collection<T> backingView() {
		return Collections.unmodifiableCollection(backing);
	}

	public Collection<T> toView() {
		return backingView();
	}

	/**
	 * iterator goes through this raw Iterable, so an override changes what is iterated while size
	 * and contains still use the collection.
	 */
	protected Iterable backingIterable() {
		return backing;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<T> iterator() {
		return backingIterable().iterator();
	}

	@Override
	public int size() {
		return backing.size();
	}

	@Override
	public boolean isEmpty() {
		return backing.isEmpty();
	}

	@Override
	public boolean contains(final Object object) {
		return backing.contains(object);
	}
}
