/*
 * Delegate events reach RecyclerView through RecyclerObserver, which maps each kind of event to
 * the matching fine-grained notification rather than a full reload. Each delegate holder is
 * wrapped in a RecyclerViewHolder. Click and long-click listeners keep that wrapper and resolve
 * the position when the event happens. Scrolling switches the delegate's selection mode, as in
 * AnimatedListAdapter.
 */
package com.valnelin.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.valnelin.list.BaseListAdapter.DataObserver;
import com.valnelin.list.BaseListAdapter.ItemHolder;

/**
 * Exposes a BaseListAdapter through RecyclerView.Adapter. Counts, view types, ids and binding all go to the
 * delegate.
 */
public final class RecyclerViewAdapter<VH extends ItemHolder> extends RecyclerView.Adapter {

    /**
     * Read directly by ViewClickDispatcher and ViewLongClickDispatcher.
     */
    final BaseListAdapter<VH> delegate;

    public RecyclerViewAdapter(final RecyclerView recyclerView, final BaseListAdapter<VH> delegate) {
        this.delegate = delegate;

        // Registered even when recyclerView is null, so data changes still reach RecyclerView
        // notifications.
        delegate.registerObserver(new RecyclerObserver());

        if (recyclerView != null) {
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(final RecyclerView recyclerView, final int mode) {
                    // 0 is RecyclerView's idle state; dragging or settling turns selection mode
                    // on, and returning to idle turns it off and notifies a full change.
                    delegate.setSelectionMode(mode != 0);
                }
            });
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final VH holder = delegate.createViewHolder(parent, viewType);
        final View view = holder.itemView;

        final RecyclerViewHolder viewHolder = new RecyclerViewHolder<>(holder);

        // The listeners are set once per created view and keep the wrapper, so rebinding the view
        // later needs no new listeners.
        view.setOnClickListener(ViewClickDispatcher.create(this, view, viewHolder));

        view.setOnLongClickListener(ViewLongClickDispatcher.create(this, view, viewHolder));

        return viewHolder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Assumes every holder passed here was created by onCreateViewHolder above.
        delegate.bindViewHolder(((RecyclerViewHolder<VH>) holder).holder, position);
    }

    @Override
    public final int getItemCount() {
        return delegate.getItemCount();
    }

    @Override
    public final int getItemViewType(final int position) {
        return delegate.getItemViewType(position);
    }

    @Override
    public final long getItemId(final int position) {
        return delegate.getItemId(position);
    }

    final class RecyclerObserver extends DataObserver {

        @Override
        public final void onChanged() {
            RecyclerViewAdapter.this.notifyDataSetChanged();
        }

        @Override
        public final void onSelectionChanged(final int position) {
            // Only the row whose selection changed is rebound, where AnimatedListAdapter redraws
            // everything.
            RecyclerViewAdapter.this.notifyItemChanged(position);
        }

        @Override
        public final void onItemAdded(final int position) {
            // Lets RecyclerView animate the insertion with its item animator instead of the
            // resource ids used by AnimatedListAdapter.
            RecyclerViewAdapter.this.notifyItemInserted(position);
        }

        @Override
        public final void onItemRemoved(final int position) {
            RecyclerViewAdapter.this.notifyItemRemoved(position);
        }
    }

    static final class RecyclerViewHolder<VH extends ItemHolder> extends RecyclerView.ViewHolder {

        final VH holder;

        RecyclerViewHolder(final VH holder) {
            super(holder.itemView);
            this.holder = holder;
            // getPosition on the inner holder is answered by this wrapper's getPosition.
            holder.positionSupplier = this::getPosition;
        }
    }
}
