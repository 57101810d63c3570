/*
 * A click listener for one RecyclerView item view that forwards to the delegate's
 * dispatchItemClick with the view and its position.
 */
package com.valnelin.list;

import android.view.View;

import com.valnelin.list.BaseListAdapter.ItemHolder;

final class ViewClickDispatcher<VH extends ItemHolder> implements View.OnClickListener {

    private final RecyclerViewAdapter adapter;

    private final View view;

    private final RecyclerViewAdapter.RecyclerViewHolder<VH> holder;

    @Override
    public final void onClick(final View view) {
        // The position is read from the holder at click time, not when the listener was built, so
        // a recycled view reports the row it currently shows. The stored view is passed on, which
        // is the view this listener is set on.
        adapter.delegate.dispatchItemClick(this.view, holder.getPosition());
    }

    private ViewClickDispatcher(final RecyclerViewAdapter adapter, final View view,
            final RecyclerViewAdapter.RecyclerViewHolder<VH> holder) {
        this.adapter = adapter;
        this.view = view;
        this.holder = holder;
    }

    public static <VH extends ItemHolder> View.OnClickListener create(final RecyclerViewAdapter adapter,
            final View view, final RecyclerViewAdapter.RecyclerViewHolder<VH> holder) {
        return new ViewClickDispatcher<>(adapter, view, holder);
    }
}
