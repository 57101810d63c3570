/*
 * Static factory for Seq instances, plus small function helpers. of(Iterable) picks an adapter
 * from the source's runtime type. of(IndexedSource) walks indices through a generated iterator.
 * of(T...) goes through a list, and an empty array maps to one shared empty sequence.
 */
package app.lazy;

import app.common.Lists;
import app.function.BoolSupplier;
import app.function.Predicate;
import app.function.ImageSupplier;
import app.function.Mapper;
import app.function.iterable.WrappedIterable;
import app.util.Suppliers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class Seqs {

	private static boolean useFastPath = true;

	/**
	 * Memoized, so emptySeq returns the same ListSeq every time and all callers share it.
	 */
	private final static Suppliers<Seq<?>> EMPTY = Suppliers.memoize(() -> new ListSeq<Object>(new ArrayList<Object>()));

	@SuppressWarnings("unchecked")
	public static <T> Seq<T> emptySeq() {
		return (Seq<T>) EMPTY.get();
	}

	public static <T> Seq<T> of(Iterable<T> source) {
		if (source == null) throw new NullPointerException();

		if (useFastPath) {
			// The order of checks matters. A Seq passes through unchanged, and List and Set are
			// tested before the general Collection case because they are Collections too.
			if (source instanceof Seq) 
				return (Seq<T>)source;

			if (source instanceof List) 
				return new ListSeq<T>((List<T>)source);

			if (source instanceof Set) 
				return new UnmodifiableSetView<T>((Set<T>)source);	

			if (source instanceof Collection)
				return new CollectionSeq<T>((Collection<T>)source);

			// Wrapping hides the WrappedIterable type from IterableSeq.
			if (source instanceof WrappedIterable) {
				final Iterable<T> wrapped = IterableWrapper.of(source);
				return new IterableSeq<T>(wrapped);
			}
		}
		return new IterableSeq<T>(source);
	}

	public static <T> Seq<T> of(IndexedSource<T> values) {
		return values instanceof Seq ? (Seq<T>)values : of((Iterable<T>) () -> new Iterator<T>() {
			private int index = 0;

			@Override
			public final boolean hasNext() {
				// size() is read on every check, so the iterator follows the source's current
				// size.
				return index < values.size();
			}

			@Override
			public final T next() {
				if (index >= values.size())
					throw new NoSuchElementException();
				return values.get(index++);
			}

			@Override
			public final void remove() {
				throw new UnsupportedOperationException();
			}
		});
	}

	public static <T> Seq<T> of(T ... source) {
		// A zero-length array returns the shared empty sequence instead of wrapping an empty list.
		return (source.length == 0) ? emptySeq() : of(Lists.asList(source));
	}

	public static <T, E> Predicate<T> instanceOf(final Class<? extends E> type) {
		return new Predicate<T>() {
			@Override
			public final boolean test(Object object) {
				// Class.isInstance returns false for null, so null elements never match.
				return type.isInstance(object);
			}
		};
	}

	@SuppressWarnings("unchecked")
	public static <T, U> Mapper<T,U> identity() {
		return value -> (U) value;
	}

	public static <T> Mapper<T,String> toStringFunction() {
		return ToStringMapper.get();
	}

	public static <T> Comparator<? super T> naturalOrder() {
		// Gives the same ordering as NaturalComparator, but builds a new lambda on each call.
		return (left, right) -> ((Comparable) left).compareTo(right);
	}

	public static <T> ImageSupplier<T> supplier()
	{
		return () -> null;
	}

	public static BoolSupplier predicateOf() {
		return () -> false;
	}

	public static BoolSupplier alwaysTrue() {
		return () -> true;
	}
}
