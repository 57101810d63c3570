/*
 * Shared comparator that orders by the left value's compareTo. A left value that is not Comparable
 * raises ClassCastException.
 */
package app.lazy;

import java.util.Comparator;

final class NaturalComparator
	implements Comparator
{
	private static final NaturalComparator INSTANCE = new NaturalComparator();
	private NaturalComparator() {}
	
	public static Comparator of() {
		return INSTANCE;
	}
	
	@Override
	public final int compare(final Object left, final Object right) {
		return ((Comparable)left).compareTo(right);
	}
}
