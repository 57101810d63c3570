/*
 * Implements every Seq operation with iterator() as the only abstract requirement. Operations that
 * return a Seq hand this sequence to a wrapper object instead of computing anything. distinct and
 * flatMap build their iterator inside a lambda, so each pass over the result reads this sequence
 * again. Terminal operations such as size, first, indexOf and toArrayList start a fresh iterator
 * on every call, so each one costs a pass. CollectionSeq and ListSeq replace size, contains and
 * indexed reads with their backing collection's own.
 */
package app.lazy;

import app.common.Lists;
import app.function.Predicate;
import app.function.ImageLoadCallback;
import app.function.ImageSupplier;
import app.function.Mapper;
import app.util.Iterations;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Every Seq operation on top of iterator(): the Seq-returning ones build lazy views, the terminal
 * ones iterate.
 */
public abstract class AbstractSeq<T>
	implements Seq<T>
{
	protected AbstractSeq() {}

	@Override
	public int size() {
		int size = 0;
		// Counts by stepping a fresh iterator to its end, which costs one full pass.
		for (final Iterator<T> it = iterator(); it.hasNext(); it.next())
			size++;
		return size;
	}

	@Override
	public Seq<T> append(final Iterable<?> values) {
		return new ConcatSeq<T>(this, values);
	}

	@Override
	public <E extends T> Seq<T> append(final E ... values) {
		return append(Lists.asList(values));
	}

	@Override
	public Seq<T> distinct() {
		// LinkedHashSet keeps the first of each set of equal elements in encounter order, so [b,
		// a, b] becomes [b, a]. The copy is rebuilt on every iteration.
		return new IterableSeq<T>(() -> new LinkedHashSet<T>(toArrayList()).iterator());
	}

	@Override
	public Seq<T> filter(final Predicate<? super T> predicate) {
		// The index passed to the filter is ignored, so the plain predicate sees only the element.
		return new IndexedFilterSeq<T>(this, (index, element) -> predicate.test(element));
	}

	@Override
	public Seq<T> reject(final Predicate<? super T> predicate) {
		return filter(element -> !predicate.test(element));
	}

	@Override
	public Seq<T> except(final T ... values) {
		final List<T> excluded = Lists.asList(values);
		// contains compares with equals and handles null, so a null in values also excludes null
		// elements.
		return filter(element -> !excluded.contains(element));
	}

	@Override
	public <V, I extends Iterable<V>> Seq<V> flatMap(final Mapper<? super T, I> mapper) {
		return new IterableSeq<V>(() -> {
			// Each pass gets a new source iterator. The chain asks the mapper for the next inner
			// iterable only when the current one is used up, and it ends on the null returned once
			// the source is exhausted.
			final Iterator<T> iterator = iterator();
			return new ChainedIterator<V>() {
				@Override
				protected final Iterable<V> nextIterable() {
					return iterator.hasNext() ? mapper.apply(iterator.next()) : null;
				}
			};
		});
	}

	@Override
	public <G> GroupingMap<G, T> groupBy(final Mapper<? super T, G> keyMapper) {
		return new GroupedSeq<G, T>(this, keyMapper);
	}

	@Override
	public <V> Seq<V> map(final Mapper<? super T, V> mapper) {
		return new MappedSeq<V, T>(this, mapper);
	}

	/**
	 * The cursor walks a copy taken when it is made.
	 */
	@Override
	public ListCursor<T> cursorAt(final int index) {
		// listIterator(index) throws IndexOutOfBoundsException outside 0..size, and the first next
		// returns the element at index.
		final ListIterator<T> list = toArrayList().listIterator(index);
		return new ListCursor<T>() {
			// The cursor is its own iterator, so iterating it a second time continues where it
			// stopped instead of starting over.
			@Override public final Iterator<T> iterator() { return this; }
			@Override public final boolean hasNext() { return list.hasNext(); }
			@Override public final T next() { return list.next(); }
			@Override public final T previous() { return list.previous(); }
			@Override public final boolean hasPrevious() { return list.hasPrevious(); }
			@Override public final int nextIndex() { return list.nextIndex(); }
			@Override public final int previousIndex() { return list.previousIndex(); }
		};
	}

	@Override
	public <E> Seq<E> ofType(final Class<? extends E> type) {
		return filter(Seqs.instanceOf(type)).cast();
	}

	@Override
	public Seq<T> skip(final int count) {
		return new TakeSeq<T>(this, count);
	}

	@Override
	public Seq<T> limit(final int count) {
		return new CountedFilterSeq<T>(this, count);
	}

	@Override
	public SortedSeq<T> sorted(final Comparator<? super T> comparator) {
		return new SortedSeqView<T>(this, comparator);
	}

	@Override
	@SuppressWarnings("unchecked")
	public SortedSeq<T> sortedNatural() {
		return sorted(NaturalComparator.of());
	}

	/**
	 * Reverse natural order.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public SortedSeq<T> reversed() {
		// The current order is ignored: [2, 3, 1] yields 3, 2, 1, not the elements back to front.
		return sorted(Collections.reverseOrder(NaturalComparator.of()));
	}

	@Override
	public <N extends Number> NumericSeq<N> toNumbers(final Mapper<? super T, N> typeMapper) {
		return new NumberSeq<N>(map(typeMapper));
	}

	@Override
	public <N extends Number> NumericSeq<N> toNumberSeq() {
		// Nothing is converted, so every element must already be a Number, or total fails with
		// ClassCastException.
		return new NumberSeq<N>(this.<N>cast());
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> Seq<E> cast() {
		return (Seq<E>) this;
	}

	@Override
	public boolean containsAll(final Iterable<?> subset) {
		for (final Object element : subset)
			if (!contains(element))
				return false;
		return true;
	}

	@Override
	public T findFirst(final Predicate<? super T> predicate) {
		return findFirstOr(predicate, Seqs.supplier());
	}

	@Override
	public T findFirstOr(final Predicate<? super T> predicate, final ImageSupplier<? extends T> orElse) {
		// Stops at the first match; orElse is called only when nothing matches.
		for (final T element : this)
			if (predicate.test(element))
				return element;
		return orElse.get();
	}

	@Override
	public boolean hasMatch() {
		return !isEmpty();
	}

	@Override
	public void forEach(final ImageLoadCallback<? super T> callback) {
		Iterations.forEach(this, callback);
	}

	@Override
	public T elementAt(final int index) {
		return elementOr(index, Seqs.supplier());
	}

	@Override
	public T elementOr(final int index, final ImageSupplier<? extends T> orElse) {
		// A negative index skips the loop and goes straight to the fallback, as does an index past
		// the end.
		if (index >= 0) {
			int i = 0;
			for (final T element : this)
				if (i++ == index)
					return element;
		}
		return orElse.get();
	}

	@Override
	public T first() {
		return firstOr(Seqs.supplier());
	}

	@Override
	public T firstOr(final ImageSupplier<? extends T> supplier) {
		final Iterator<T> it = iterator();
		return it.hasNext() ? it.next() : supplier.get();
	}

	@Override
	public T last() {
		return lastOr(Seqs.supplier());
	}

	@Override
	public T lastOr(final ImageSupplier<T> supplier) {
		final Iterator<T> it = iterator();
		if (!it.hasNext())
			return supplier.get();
		T last;
		do last = it.next();
		while (it.hasNext());
		return last;
	}

	@Override
	public T orElseGet(final ImageSupplier<? extends T> supplier) {
		return firstOr(supplier);
	}

	@Override
	public T any() {
		return first();
	}

	@Override
	@SuppressWarnings("unchecked")
	public T min() {
		final ArrayList<T> list = toArrayList();
		// An empty sequence gives null instead of the NoSuchElementException that Collections.min
		// would throw.
		return list.isEmpty() ? null : (T) Collections.min(list, NaturalComparator.of());
	}

	@Override
	@SuppressWarnings("unchecked")
	public T max() {
		final ArrayList<T> list = toArrayList();
		return list.isEmpty() ? null : (T) Collections.max(list, NaturalComparator.of());
	}

	@Override
	public ArrayList<T> toArrayList() {
		final ArrayList<T> list = new ArrayList<T>();
		for (final T element : this)
			list.add(element);
		return list;
	}

	@Override
	public Collection<T> toCollection() {
		return toArrayList();
	}

	@Override
	public boolean isNullAt(final int index) {
		return elementAt(index) == null;
	}

	@Override
	public List<T> toList() {
		return new ReadOnlyList<T>(this);
	}

	@Override
	public <K, V> Map<K, V> toMap(final Mapper<? super T, K> keyMapper, final Mapper<? super T, V> valueMapper) {
		// LinkedHashMap keeps keys in the order first seen. A key seen again keeps its place but
		// takes the later value.
		final Map<K, V> map = new LinkedHashMap<K, V>();
		for (final T element : this)
			map.put(keyMapper.apply(element), valueMapper.apply(element));
		return map;
	}

	@Override
	public Set<T> toSet() {
		return new LinkedHashSet<T>(toArrayList());
	}

	@Override
	public Object[] toArray() {
		return toArrayList().toArray();
	}

	@Override
	public <V> V[] toArray(final V[] array) {
		return toArrayList().toArray(array);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T[] toTypedArray(final Class<T> componentType) {
		// A zero-length array of the component type lets toArray allocate one of the right size
		// and runtime type.
		return toArray((T[]) Array.newInstance(componentType, 0));
	}

	@Override
	public boolean isEmpty() {
		return !iterator().hasNext();
	}

	@Override
	public boolean contains(final Object object) {
		return indexOf(object) >= 0;
	}

	@Override
	public boolean hasIndex(final int index) {
		return elementAt(index) != null;
	}

	@Override
	public int indexOf(final Object object) {
		int i = 0;
		for (final T element : this) {
			if (Objects.equals(element, object))
				return i;
			i++;
		}
		return -1;
	}

	@Override
	public int lastIndexOf(final Object object) {
		// Scans to the end and keeps the last match, so for [a, b, a] the result for a is 2.
		int i = 0, found = -1;
		for (final T element : this) {
			if (Objects.equals(element, object))
				found = i;
			i++;
		}
		return found;
	}

	@Override
	public T get(final int index) {
		// get throws IndexOutOfBoundsException whenever elementAt gives null, and that includes an
		// element that is itself null.
		final T element = elementAt(index);
		if (element == null)
			throw new IndexOutOfBoundsException("Index: " + index);
		return element;
	}

	@Override
	@Deprecated
	public OrderedSeq<T> toOrdered() {
		return new OrderedList<T>(toArrayList());
	}

	@Override
	public boolean isOrdered() {
		return this instanceof OrderedSeq;
	}

	@Override
	public String toString() {
		return toArrayList().toString();
	}

	/**
	 * Sums as a long while every element is integral, otherwise as a double.
	 */
	private static final class NumberSeq<N extends Number>
		extends IterableSeq<N>
		implements NumericSeq<N>
	{
		NumberSeq(final Seq<N> source) {
			super(source);
		}

		@Override
		public final Number total() {
			long sum = 0;
			double real = 0;
			// integral stays true only while every value is a Long, Integer, Short or Byte. A
			// single Float or Double switches the result to the double sum. So 1, 2 gives the Long
			// 3, and 1, 2.5 gives the Double 3.5. An empty sequence gives the Long 0.
			boolean integral = true;
			for (final N value : this) {
				integral &= value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
				sum += value.longValue();
				real += value.doubleValue();
			}
			return integral ? (Number) sum : (Number) real;
		}
	}
}
