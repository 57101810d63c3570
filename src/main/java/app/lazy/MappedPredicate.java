package app.lazy;

import app.function.Filter2;

/**
 * Tests the owner's mapped value rather than the raw element.
 */
final class MappedPredicate
	implements Filter2
{
	private final MappedSeq owner;
	private final Filter2 filter;
	
	MappedPredicate(MappedSeq owner, Filter2 filter) {
		this.owner = owner;
		this.filter = filter;
	}
	
	@Override
	public final boolean test(Object object) {
		MappedSeq owner = this.owner;
		return filter.test(owner.mapper.apply(object));
	}
}
