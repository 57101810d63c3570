/*
 * Adapts a Seq to java.util.List without allowing changes. Reads such as get, indexOf, size,
 * equals and hashCode forward to the source. Every mutator of the list and of its iterators throws
 * UnsupportedOperationException. listIterator wraps the ListCursor returned by the source's
 * cursorAt. subList is assembled from skip, limit and toList.
 */
package app.lazy;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

final class ReadOnlyList<T>
	implements List<T>
{
	/**
	 * The wrapped sequence, which every read goes through and which is never replaced.
	 */
	final Seq<T> source;

	ReadOnlyList(final Seq<T> source) {
		this.source = source;
	}

	@Override
	public final void add(int index, T element) {
		throw new UnsupportedOperationException("Collection is read-only");
		
	}

	@Override
	public final boolean add(T e) {
		throw new UnsupportedOperationException("Collection is read-only");
	}

	@Override
	public final boolean addAll(Collection<? extends T> c) {
		throw new UnsupportedOperationException("Collection is read-only");
	}

	@Override
	public final boolean addAll(int index, Collection<? extends T> c) {
		throw new UnsupportedOperationException("Collection is read-only");
	}

	@Override
	public final void clear() {
		throw new UnsupportedOperationException("Collection is read-only");
	}

	@Override
	public final boolean contains(Object o) {
		return source.contains(o);
	}

	@Override
	public final boolean containsAll(Collection<?> c) {
		return source.containsAll(c);
	}

	@Override
	public final T get(int index) {
		// Index checks are left to the source's get.
		return source.get(index);
	}

	@Override
	public final int indexOf(Object o) {
		return source.indexOf(o);
	}

	@Override
	public final boolean isEmpty() {
		return source.isEmpty();
	}

	@Override
	public final Iterator<T> iterator() {
		return source.iterator();
	}

	@Override
	public final int lastIndexOf(Object o) {
		return source.lastIndexOf(o);
	}

	@Override
	public final ListIterator<T> listIterator() {
		// The no-argument form is the index-0 case of the overload below.
		return listIterator(0);
	}

	@Override
	public final ListIterator<T> listIterator(int index) {
		// Each call takes a fresh cursor from the source at that index. The wrapper adds the
		// ListIterator mutators, and all of them throw.
		return new ReadOnlyListIterator(source.cursorAt(index));
	}

	@Override
	public final T remove(int index) {
		throw new UnsupportedOperationException("Collection is read-only");
	}

	@Override
	public final boolean remove(Object o) {
		throw new UnsupportedOperationException("Collection is read-only");
	}

	@Override
	public final boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("Collection is read-only");
	}

	@Override
	public final boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("Collection is read-only");
	}

	@Override
	public final T set(int index, T element) {
		throw new UnsupportedOperationException("Collection is read-only");
	}

	@Override
	public final int size() {
		return source.size();
	}

	@Override
	public final List<T> subList(int fromIndex, int toIndex) {
		// The length kept is toIndex minus fromIndex. For 2 and 5, it skips two elements and keeps
		// three.
		return source.skip(fromIndex).limit(toIndex - fromIndex).toList();
	}

	@Override
	public final Object[] toArray() {
		return source.toArray();
	}

	@Override
	public final <E> E[] toArray(E[] a) {
		// cast() retypes the source so its generic toArray can accept an array of another
		// component type.
		return source.cast().toArray(a);
	}
	
	@Override
	public final String toString() {
		return source.toString();
	}
	
	@Override
	public final boolean equals(Object o) {
		// Equality and hash code follow the source Seq rather than an element-by-element list
		// comparison done here.
		return source.equals(o);
	}

	@Override
	public final int hashCode() {
		return source.hashCode();
	}

	/**
	 * Forwards navigation to a ListCursor and rejects add, remove and set.
	 */
	private final class ReadOnlyListIterator 
	implements ListIterator<T>
	{
		private final ListCursor<T> cursor;
		ReadOnlyListIterator(final ListCursor<T> cursor) {
			this.cursor = cursor;
		}
		@Override
		public final void add(T e) {
			throw new UnsupportedOperationException("Collection is read-only");
		}
		@Override
		public final boolean hasNext() {
			return cursor.hasNext();
		}
		@Override
		public final boolean hasPrevious() {
			return cursor.hasPrevious();
		}
		@Override
		public final T next() {
			return cursor.next();
		}
		@Override
		public final int nextIndex() {
			return cursor.nextIndex();
		}
		@Override
		public final T previous() {
			return cursor.previous();
		}
		@Override
		public final int previousIndex() {
			return cursor.previousIndex();
		}
		@Override
		public final void remove() {
			throw new UnsupportedOperationException("Collection is read-only");
		}
		@Override
		public final void set(T e) {
			throw new UnsupportedOperationException("Collection is read-only");
		}
	}
}
