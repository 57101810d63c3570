/*
 * Mutable List that is also a ListSeq. The public constructors create an ArrayList backing, and
 * every mutator and List query here forwards to backing(). The varargs constructor adds its values
 * through addAll. The Iterable constructor copies its items into this list through Lists.copyInto.
 */
package app.lazy;

import app.common.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public final class MutableList<E>
	extends ListSeq<E> 
	implements List<E>
{	
	public MutableList() {
		this(new ArrayList<E>());
	}
	
	public MutableList(E ... initialValues) {
		// Chains to the no-argument constructor so the backing ArrayList exists before addAll
		// forwards to it.
		this();
		addAll(Lists.asList(initialValues));
	}
	
	public MutableList(final Iterable<? extends E> items) {
		this();
		Lists.copyInto(this, items);
	}

	private MutableList(final List<E> backing) {
		super(backing);
	}

	@Override
	public final boolean add(E e) {
		return backing().add(e);
	}

	@Override
	public final void add(int index, E element) {
		backing().add(index, element);
	}

	@Override
	public final boolean addAll(Collection<? extends E> c) {
		return backing().addAll(c);
	}

	@Override
	public final boolean addAll(int index, Collection<? extends E> c) {
		return backing().addAll(index, c);
	}

	@Override
	public final void clear() {
		backing().clear();		
	}

	@Override
	public final boolean containsAll(Collection<?> c) {
		return backing().containsAll(c);
	}

	@Override
	public final boolean isEmpty() {
		return backing().isEmpty();
	}

	@Override
	public final ListIterator<E> listIterator() {
		// The iterator comes from the backing list, so it can remove and set elements.
		return backing().listIterator();
	}

	@Override
	public final ListIterator<E> listIterator(int index) {
		return backing().listIterator(index);
	}

	@Override
	public final E remove(int index) {
		return backing().remove(index);
	}

	@Override
	public final boolean remove(Object o) {
		return backing().remove(o);
	}

	@Override
	public final boolean removeAll(Collection<?> c) {
		return backing().removeAll(c);
	}

	@Override
	public final boolean retainAll(Collection<?> c) {
		return backing().retainAll(c);
	}

	@Override
	public final E set(int index, E element) {
		return backing().set(index, element);
	}

	@Override
	public final int size() {
		return backing().size();
	}

	@Override
	public final List<E> subList(int fromIndex, int toIndex) {
		// ArrayList.subList returns a view, so edits made through it change this list.
		return backing().subList(fromIndex, toIndex);
	}
}
