/*
 * Async adapter whose items come from a subclass-built sequence, filtered and then sorted when a
 * predicate or comparator is set; getItems rebuilds the sequence through createBaseList on every
 * call.
 */
package com.valnelin.list;

import app.function.Predicate;
import app.lazy.IndexedSource;
import app.lazy.Seq;

import java.util.Comparator;

public abstract class SortedFilteredAdapter<Item, VH extends BaseListAdapter.ItemHolder> 
		extends AsyncListAdapter<Item, VH> {
	private Predicate<? super Item> filter = null;
	private Comparator<? super Item> comparator = null;
	
	@Override
	public final IndexedSource<Item> getItems() {
		Seq<Item> seq = createBaseList();
		// Filtering first means the comparator only sees items that pass.
		if (filter != null) {
			seq = seq.filter(filter);
		}
		return comparator==null?seq:seq.sorted(comparator);
	}
	
	public abstract Seq<Item> createBaseList();
}
