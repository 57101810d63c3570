/*
 * Adds filtering to IndexedAdapter by forwarding getFilter to the delegate, which must be a
 * BaseListAdapter, a SectionIndexer and a Filterable at once.
 */
package com.valnelin.list;

import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import com.valnelin.list.BaseListAdapter.ItemHolder;

public final class FilterableIndexedAdapter<VH extends ItemHolder> extends IndexedAdapter<VH>
        implements Filterable {

    private final Filterable filterable;

    public <T extends BaseListAdapter<VH> & SectionIndexer & Filterable> FilterableIndexedAdapter(
            final T delegate) {
        // No list view is passed, so clicks and scrolling are not wired.
        super(delegate);
        this.filterable = delegate;
    }

    @Override
    public final Filter getFilter() {
        return filterable.getFilter();
    }
}
