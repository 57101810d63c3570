/*
 * Base for sequence views over a source Seq that can pass selected queries straight to that source
 * instead of walking the view. Each overridden query checks the bit mask returned by flags(). Bit
 * 1 covers size, hasIndex and isNullAt. Bits 1 and 2 together cover contains and lastOr. All three
 * bits cover the rest, such as toSet, indexOf and firstOr. Subclasses opt in by overriding flags()
 * and read the source through source(). With the default mask of 0, every query falls through to
 * the iterating IterableSeq versions.
 */
package app.lazy;

import app.function.Predicate;
import app.function.ImageSupplier;

import java.util.Collection;
import java.util.Set;

abstract class BaseSeqView<T>
	extends IterableSeq<T>
{
	BaseSeqView(Seq<T> source) {
		super(source);
	}
	
	@Override
	public final Collection<T> toCollection() {
		// Mask 7 needs all three low bits set, so a view whose flags() returns 1 or 3 still builds
		// the collection by iterating itself.
		if ((flags() & 7) == 7)
			return ((Seq<T>)super.base()).toCollection();
		return super.toCollection();
	}
	
	@Override
	public final Set<T> toSet() {
		if ((flags() & 7) == 7)
			return ((Seq<T>)super.base()).toSet();
		return super.toSet();
	}

	@Override
	public boolean contains(Object object) {
		if ((flags() & 3) == 3)
			return ((Seq<T>)super.base()).contains(object);
		return super.contains(object);
	}
	
	@Override
	public final int size() {
		// size, hasIndex and isNullAt are final, so a subclass can change their routing only
		// through flags().
		if ((flags() & 1) == 1)
			return ((Seq<T>)super.base()).size();
		return super.size();
	}

	@Override
	public T findFirstOr(Predicate<? super T> predicate, ImageSupplier<? extends T> supplier) {
		if ((flags() & 7) == 7) 
			return ((Seq<T>)super.base()).findFirstOr(predicate, supplier);
		return super.findFirstOr(predicate, supplier);
	}
	
	@Override
	public T firstOr(ImageSupplier<? extends T> supplier) {
		if ((flags() & 7) == 7) 
			return ((Seq<T>)super.base()).firstOr(supplier);
		return super.firstOr(supplier);
	}
	
	@Override
	public T elementOr(int index, ImageSupplier<? extends T> supplier) {
		if ((flags() & 7) == 7) 
			return ((Seq<T>)super.base()).elementOr(index, supplier);
		return super.elementOr(index, supplier);
	}
	
	@Override
	public final boolean hasIndex(int index) {
		if ((flags() & 1) == 1)
			return ((Seq<T>)super.base()).hasIndex(index);
		return super.hasIndex(index);
	}
	
	@Override
	public int indexOf(Object object) {
		if ((flags() & 7) == 7) 
			return ((Seq<T>)super.base()).indexOf(object);
		return super.indexOf(object);
	}
	
	protected final Seq<T> source() {
		return ((Seq<T>)super.base());
	}
	
	@Override
	public int lastIndexOf(Object object) {
		if ((flags() & 7) == 7) 
			return ((Seq<T>)super.base()).lastIndexOf(object);
		return super.lastIndexOf(object);
	}
	
	@Override
	public T orElseGet(ImageSupplier<? extends T> supplier) {
		if ((flags() & 7) == 7)
			return ((Seq<T>)super.base()).orElseGet(supplier);
		return super.orElseGet(supplier);
	}
		
	@Override
	public final boolean isNullAt(int index) {
		if ((flags() & 1) == 1)
			return ((Seq<T>)super.base()).isNullAt(index);
		return super.isNullAt(index);
	}

	// Bits telling which operations may be answered directly by the source sequence
	protected int flags() {
		// Zero sets no bit, so nothing is delegated.
		return 0;
	}

	@Override
	public T lastOr(ImageSupplier<T> supplier) {
		if ((flags() & 3) == 3)
			return ((Seq<T>)super.base()).lastOr(supplier);
		return super.lastOr(supplier);
	}
}
