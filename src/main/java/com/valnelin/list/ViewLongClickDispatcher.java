/*
 * A long-click listener for one RecyclerView item view. It asks the delegate's dispatchLongClick
 * and returns its answer, which is false when no long-click listener is set, so the event is then
 * not consumed.
 */
package com.valnelin.list;

import android.view.View;

import com.valnelin.list.BaseListAdapter.ItemHolder;

final class ViewLongClickDispatcher<VH extends ItemHolder> implements View.OnLongClickListener {

    private final RecyclerViewAdapter adapter;

    private final View view;

    private final RecyclerViewAdapter.RecyclerViewHolder<VH> holder;

    private ViewLongClickDispatcher(final RecyclerViewAdapter adapter, final View view,
            final RecyclerViewAdapter.RecyclerViewHolder<VH> holder) {
        this.adapter = adapter;
        this.view = view;
        this.holder = holder;
    }

    public static <VH extends ItemHolder> View.OnLongClickListener create(
            final RecyclerViewAdapter adapter, final View view,
            final RecyclerViewAdapter.RecyclerViewHolder<VH> holder) {
        // RecyclerViewAdapter.onCreateViewHolder creates one of these per item view.
        return new ViewLongClickDispatcher<>(adapter, view, holder);
    }

    @Override
    public final boolean onLongClick(final View view) {
        holder.getPosition();
        return adapter.delegate.dispatchLongClick();
    }
}
