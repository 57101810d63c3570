/*
 * Extends CollectionSeq for lists, so indexed reads and index searches use the list's own methods
 * instead of a pass.
 */
package app.lazy;

import app.function.ImageSupplier;

import java.util.List;

/**
 * A Seq over a list; indexed reads go straight to it.
 */
public class ListSeq<T>
	extends CollectionSeq<T>
{
	public ListSeq(final List<T> backing) {
		super(backing);
	}

	@Override
	protected List<T> backing() {
		// The constructor accepts only a List, so this cast holds.
		return (List<T>) super.backing();
	}

	@Override
	public T get(final int index) {
		// Unlike the base get, this returns a null element, and an index out of range throws the
		// list's own exception.
		return backing().get(index);
	}

	@Override
	public T elementOr(final int index, final ImageSupplier<? extends T> orElse) {
		return hasIndex(index) ? backing().get(index) : orElse.get();
	}

	@Override
	public boolean hasIndex(final int index) {
		// Checks bounds only, so a null element at a valid index still counts as present.
		return index >= 0 && index < backing().size();
	}

	@Override
	public int indexOf(final Object object) {
		return backing().indexOf(object);
	}

	@Override
	public int lastIndexOf(final Object object) {
		return backing().lastIndexOf(object);
	}
}
