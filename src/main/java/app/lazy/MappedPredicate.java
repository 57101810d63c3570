/*
 * Predicate over source elements that maps each one with the owner's mapper and tests the
 * resulting image. MappedSeq uses it to search its source.
 */
package app.lazy;

import app.function.Predicate;

final class MappedPredicate
	implements Predicate
{
	private final MappedSeq owner;
	private final Predicate filter;
	
	MappedPredicate(MappedSeq owner, Predicate filter) {
		this.owner = owner;
		this.filter = filter;
	}
	
	@Override
	public final boolean test(Object object) {
		MappedSeq owner = this.owner;
		return filter.test(owner.mapper.apply(object));
	}
}
