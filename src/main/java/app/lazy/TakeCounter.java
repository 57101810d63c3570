/*
 * Predicate that raises the owner's shared count before comparing and accepts while the count
 * stays at or below max. For max 2, counts 1 and 2 pass and count 3 fails.
 */
package app.lazy;

import app.function.Predicate;

final class TakeCounter
	implements Predicate
{
	private final TakeSeq owner;
	private final int max;
	TakeCounter(TakeSeq owner, int max) {
		this.owner = owner;
		this.max = max;
	}
	
	@Override
	public final boolean test(Object object) {
		TakeSeq owner = this.owner;
		int max = this.max;
		return ++owner.count <= max;
	}
}
