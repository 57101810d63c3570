/*
 * Routes AdapterView long clicks to a BaseListAdapter's dispatchLongClick, without passing on the
 * view, the position or the id.
 */
package com.valnelin.list;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickDispatcher implements AdapterView.OnItemLongClickListener {

    private final BaseListAdapter adapter;

    private ItemLongClickDispatcher(final BaseListAdapter adapter) {
        this.adapter = adapter;
    }

    public static AdapterView.OnItemLongClickListener create(final BaseListAdapter adapter) {
        return new ItemLongClickDispatcher(adapter);
    }

    @Override
    public final boolean onItemLongClick(final AdapterView<?> adapterView, final View view,
            final int i,
            final long l) {
        // The result tells the AdapterView whether the long click was consumed; it is false when
        // the adapter has no long-click listener.
        return adapter.dispatchLongClick();
    }
}
