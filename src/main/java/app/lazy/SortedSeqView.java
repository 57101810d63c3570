/*
 * Sorted view of a source. Each call to iterator() copies the elements into a new ArrayList and
 * sorts it with the comparator, or iterates in source order when the comparator is null. flags()
 * returns 3, so size, hasIndex, isNullAt, contains and lastOr go to the source.
 */
package app.lazy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

final class SortedSeqView<T>
	extends BaseSeqView<T> 
	implements SortedSeq<T>
{	
	private final Comparator<? super T> comparator;
	SortedSeqView(final Seq<T> source, final Comparator<? super T> comparator) {
		super(source);
		this.comparator = comparator;
	}

	@Override
	protected final int flags() {
		return 3;
	}
	
	@Override
	public final Iterator<T> iterator() {
		if (comparator != null) {
			final Iterator<T> it = super.iterator();
			final ArrayList<T> list = new ArrayList<T>();
			while	(it.hasNext()) 
				list.add(it.next());
			Collections.sort(list, comparator);
			return list.iterator();
		}
		return super.iterator();
	}
}
