/*
 * Deprecated ListSeq over a given list that declares itself an OrderedSeq. toOrdered returns the
 * same object.
 */
package app.lazy;

import java.util.List;

@Deprecated
public class OrderedList<T>
	extends ListSeq<T>
	implements OrderedSeq<T>
{
	public OrderedList(List<T> source) {
		super(source);
	}
	
	@Override
	@Deprecated
	public final OrderedSeq<T> toOrdered() {
		return this;
	}
}
