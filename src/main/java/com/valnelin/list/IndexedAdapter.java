/*
 * Extends AnimatedListAdapter with section indexing for fast scrolling: the section list and the
 * mappings between sections and positions, in both directions, are forwarded to the delegate. The
 * generic constructors require the delegate to be both a BaseListAdapter and a SectionIndexer, so
 * one object serves as the data source and the indexer.
 */
package com.valnelin.list;

import android.widget.AbsListView;
import android.widget.SectionIndexer;

import com.valnelin.list.BaseListAdapter.ItemHolder;

public class IndexedAdapter<VH extends ItemHolder> extends AnimatedListAdapter<VH> implements
        SectionIndexer {

    private final SectionIndexer indexer;

    public <T extends BaseListAdapter<VH> & SectionIndexer> IndexedAdapter(final T delegate) {
        // Without a list view, no click or scroll listeners are installed.
        super(delegate);
        this.indexer = delegate;
    }

    public <T extends BaseListAdapter<VH> & SectionIndexer> IndexedAdapter(final AbsListView listView,
            final T delegate) {
        super(listView, delegate);
        this.indexer = delegate;
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    @Override
    public int getPositionForSection(final int sectionIndex) {
        return indexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(final int position) {
        return indexer.getSectionForPosition(position);
    }
}
