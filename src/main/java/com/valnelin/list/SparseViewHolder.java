/*
 * A holder that caches findViewById lookups by id, so each child view is searched for once per
 * item view.
 */
package com.valnelin.list;

import android.util.SparseArray;
import android.view.View;

import com.valnelin.list.BaseListAdapter.ItemHolder;

public final class SparseViewHolder extends ItemHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public SparseViewHolder(final View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public final <T extends View> T findCachedView(final int id) {
        View view = views.get(id);
        if (view == null) {
            // A lookup that finds nothing stores null, which counts as a miss and is searched for
            // again next time.
            views.put(id, (view = itemView.findViewById(id)));
        }
        // Unchecked: the caller's T must match the view's class, or a ClassCastException is thrown
        // where the result is used.
        return (T) view;
    }
}
