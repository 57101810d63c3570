/*
 * Core lazy-sequence contract: an Iterable that is also an IndexedSource. Chainable operators
 * return new sequences, and terminal operators produce values, collections or tests.
 */
package app.lazy;

import app.function.Predicate;
import app.function.ImageLoadCallback;
import app.function.ImageSupplier;
import app.function.Mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Seq<T>
extends IndexedSource<T>, Iterable<T>
{
	@Override
	int size();
	
	Seq<T> append(Iterable<?> values);
	<E extends T> Seq<T> append(E ... values);
	Seq<T> distinct();
	Seq<T> filter(Predicate<? super T> predicate);
	Seq<T> reject(Predicate<? super T> predicate);
	Seq<T> except(T ... values);
	<V, I extends Iterable<V>> Seq<V> flatMap(Mapper<? super T, I> mapper);
	<G> GroupingMap<G, T> groupBy(Mapper<? super T, G> keyMapper);
	<V> Seq<V> map(Mapper<? super T, V> mapper);
	/**
	 * ReadOnlyList builds its list iterators from the cursor this returns.
	 */
	ListCursor<T> cursorAt(int index);
	<E> Seq<E> ofType(Class<? extends E> type);	
	/**
	 * ReadOnlyList.subList relies on skip and limit composing, as in skip(from).limit(to - from).
	 */
	Seq<T> skip(final int count);
	SortedSeq<T> sorted(final Comparator<? super T> comparator);
	SortedSeq<T> sortedNatural();	
	SortedSeq<T> reversed();	
	Seq<T> limit(final int count);	
	<N extends Number> NumericSeq<N> toNumbers(Mapper<? super T, N> typeMapper);
	<N extends Number> NumericSeq<N> toNumberSeq();
	<E> Seq<E> cast();
	
	// Terminal operators
	boolean containsAll(Iterable<?> subset);	
	T findFirst(Predicate<? super T> object);
	boolean hasMatch();
	/**
	 * BaseSeqView either delegates the Or lookups to its source or computes them itself. MappedSeq
	 * treats a null found element as absent and calls the supplier.
	 */
	T findFirstOr(Predicate<? super T> object, ImageSupplier<? extends T> orElse);
	void forEach(ImageLoadCallback<? super T> callback);
	T elementAt(int index);
	T elementOr(int index, ImageSupplier<? extends T> orElse);
	T first();
	T firstOr(ImageSupplier<? extends T> supplier);
	T last();
	/**
	 * Unlike its sibling methods, lastOr types the supplier as exactly T rather than a subtype.
	 */
	T lastOr(ImageSupplier<T> mapper);
	T orElseGet(ImageSupplier<? extends T> supplier);
	T any();
	T min();
	T max();
	ArrayList<T> toArrayList();
	Collection<T> toCollection();
	boolean isNullAt(final int index);
	List<T> toList();
	<K,V> Map<K, V> toMap(Mapper<? super T, K> keyMapper, Mapper<? super T, V> valueMapper);
	Set<T> toSet();
	Object[] toArray();
	<V> V[] toArray(V[] array);
	T[] toTypedArray(Class<T> componentType);
	boolean isEmpty();
	boolean contains(Object object);
	boolean hasIndex(int index);
	int indexOf(Object object);	
	int lastIndexOf(Object object);	
		
	@Override
	T get(int index);
	
	/**
	 * Deprecated. OrderedList answers it by returning itself.
	 */
	@Deprecated
	OrderedSeq<T> toOrdered();
	boolean isOrdered();
}
