/*
 * Routes AdapterView item clicks to a BaseListAdapter's dispatchItemClick, passing the clicked
 * view and its position; the row id is ignored.
 */
package com.valnelin.list;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickDispatcher implements AdapterView.OnItemClickListener {

    private final BaseListAdapter adapter;

    private ItemClickDispatcher(final BaseListAdapter adapter) {
        this.adapter = adapter;
    }

    public static AdapterView.OnItemClickListener create(final BaseListAdapter adapter) {
        // Builds a new dispatcher on each call; AnimatedListAdapter installs one per list view.
        return new ItemClickDispatcher(adapter);
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int i,
            final long l) {
        adapter.dispatchItemClick(view, i);
    }
}
