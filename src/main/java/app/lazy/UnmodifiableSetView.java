/*
 * Seq over a Set. When asked for a collection or a set, it returns an unmodifiable wrapper around
 * the backing set rather than a copy, so later changes to the set show through. Iteration draws on
 * the set itself.
 */
package app.lazy;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

final class UnmodifiableSetView<T>
	extends CollectionSeq<T>
{
	UnmodifiableSetView(final Set<T> source) {
		super(source);
	}
	
	@Override
	public final Collection<T> toCollection() {
		return Collections.unmodifiableSet((Set<T>)super.backing());
	}
	
	@Override
	public final Set<T> toSet() {
		return Collections.unmodifiableSet((Set<T>)super.backing());
	}
	
	@Override
	public final Collection<T> toView() {
		return backingView();
	}

	@Override
	protected final Iterable backingIterable() {
		return (Set<T>)super.backing();
	}
}
