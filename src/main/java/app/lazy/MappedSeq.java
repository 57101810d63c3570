/*
 * Lazy view that applies a mapper to each source element. Element lookups fetch one source element
 * and map only that one. A null source result is treated as absent, and the supplier is called
 * instead. flags() returns 1, so size, hasIndex and isNullAt are answered by the source.
 */
package app.lazy;

import app.function.Predicate;
import app.function.ImageSupplier;
import app.function.Mapper;

import java.util.Iterator;

final class MappedSeq<T, V>
	extends BaseSeqView<T>
{
	final Mapper<? super V, T> mapper;
	MappedSeq(final Seq source, final Mapper<? super V, T> mapper) {
		super(source);
		this.mapper = mapper;
	}

	@Override
	public final T findFirstOr(Predicate<? super T> predicate, ImageSupplier<? extends T> supplier) {
		// The match is found on mapped values, but the unmapped element comes back, so the mapper
		// runs once more on it.
		final V first  = (V) super.source().findFirst(new MappedPredicate(this, predicate));
		return first != null ? mapper.apply(first) : supplier.get();
	}
	
	@Override
	public final T firstOr(ImageSupplier<? extends T> supplier) {
		final V first  = (V) super.source().first();
		return first != null ? mapper.apply(first) : supplier.get();
	}
	
	@Override
	public final T elementOr(int index, ImageSupplier<? extends T> supplier) {
		final V element  = (V) super.source().elementAt(index);
		return element != null ? mapper.apply(element) : supplier.get();
	}
	
	@Override
	public final Iterator<T> iterator() {
		final Iterator<V> iterator = (Iterator<V>) super.source().iterator();
		return new LazyIterator<T>() {			
			@Override
			protected final T computeNext() {
				// Each element is mapped when next is called, not ahead of time.
				return (iterator.hasNext()) ? mapper.apply(iterator.next()) : null;
			}
		};
	}
	
	@Override
	public final T orElseGet(ImageSupplier<? extends T> supplier) {
		final V first  = (V) super.source().any();
		return first != null ? mapper.apply(first) : supplier.get();
	}

	@Override
	protected final int flags() {
		return 1;
	}
	
	@Override
	public final T lastOr(ImageSupplier<T> supplier) {
		final V last = (V) super.source().last();
		return last != null ? mapper.apply(last) : supplier.get();
	}
}
