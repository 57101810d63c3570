package com.valnelin.list;

import app.lazy.ay;

import java.util.Comparator;

public abstract class SortedFilteredAdapter<Item, VH extends BaseListAdapter.ItemHolder> 
		extends AsyncListAdapter<Item, VH> {
	private c.a.a.i<? super Item> filter = null;
	private Comparator<? super Item> comparator = null;
	
	@Override
	public final c.a.c.k<Item> getItems() {
		// The filter runs before the sort, so the comparator only sees items that were kept. A
		// null filter or comparator skips that step.
		ay seq = createBaseList();
		if (filter != null) {
			seq = seq.b(filter);
		}
		return comparator==null?seq:seq.a(comparator);
	}
	
	public abstract ay<Item> createBaseList();
}
