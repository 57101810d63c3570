/*
 * Predicate that accepts its first limit calls, counting in the owning sequence's count field.
 * With limit 2, counts 0 and 1 pass and count 2 fails.
 */
package app.lazy;

import app.function.Predicate;

final class CountedFilter
	implements Predicate
{
	private final CountedFilterSeq owner;
	private final int limit;
	CountedFilter(CountedFilterSeq owner, int limit) {
		this.owner = owner;
		this.limit = limit;
	}
	
	@Override
	public final boolean test(final Object object) {
		CountedFilterSeq owner = this.owner;
		int limit = this.limit;
		return owner.count++ < limit;
	}
}
