/*
 * Two-way cursor that is both an Iterator and an Iterable, with index queries like those of
 * ListIterator.
 */
package app.lazy;

import java.util.Iterator;

public interface ListCursor<T> 
	extends Iterable<T>, Iterator<T>
{
	@Override
	boolean hasNext();
	@Override
	T next();
	T previous();
	boolean hasPrevious();
	int nextIndex();
	int previousIndex();
}
