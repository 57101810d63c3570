package com.valnelin.list;

import android.support.v7.widget.aw;
import android.view.View;
import android.view.ViewGroup;

import com.valnelin.list.BaseListAdapter.DataObserver;
import com.valnelin.list.BaseListAdapter.ItemHolder;

/**
 * Exposes a BaseListAdapter through aw.a_2. Counts, view types, ids and binding all go to the
 * delegate.
 */
public final class RecyclerViewAdapter<VH extends ItemHolder> extends aw.a_2 {

    final BaseListAdapter<VH> delegate;

    public RecyclerViewAdapter(final aw recyclerView, final BaseListAdapter<VH> delegate) {
        this.delegate = delegate;

        delegate.registerObserver(new RecyclerObserver());

        if (recyclerView != null) {
            recyclerView.setOnScrollListener(new aw.k() {

                @Override
                public void a(final int mode) {
                    // Any non-zero mode turns selection mode on. Mode 0 turns it off, which
                    // notifies observers.
                    delegate.setSelectionMode(mode != 0);
                }
            });
        }
    }

    @Override
    public final aw.u a(final ViewGroup parent, final int viewType) {
        final VH holder = delegate.createViewHolder(parent, viewType);
        final View view = holder.itemView;

        // Both click dispatchers below share this one wrapper.
        final RecyclerViewHolder viewHolder = new RecyclerViewHolder<>(holder);

        // Listeners are set once per created view, not on each bind. They take the position from
        // the holder at click time rather than capturing it here.
        view.setOnClickListener(ViewClickDispatcher.create(this, view, viewHolder));

        view.setOnLongClickListener(ViewLongClickDispatcher.create(this, view, viewHolder));

        return viewHolder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void a(final aw.u holder, final int position) {
        // Assumes every holder passed here was created by a(ViewGroup, int) above.
        delegate.bindViewHolder(((RecyclerViewHolder<VH>) holder).holder, position);
    }

    @Override
    public final int a() {
        return delegate.getItemCount();
    }

    @Override
    public final int a(final int position) {
        return delegate.getItemViewType(position);
    }

    @Override
    public final long b(final int position) {
        return delegate.getItemId(position);
    }

    final class RecyclerObserver extends DataObserver {

        @Override
        public final void onChanged() {
            RecyclerViewAdapter.this.b();
        }

        @Override
        public final void onSelectionChanged(final int position) {
            RecyclerViewAdapter.this.c(position);
        }

        @Override
        public final void onItemAdded(final int position) {
            RecyclerViewAdapter.this.d(position);
        }

        @Override
        public final void onItemRemoved(final int position) {
            RecyclerViewAdapter.this.e(position);
        }
    }

    static final class RecyclerViewHolder<VH extends ItemHolder> extends aw.u {

        final VH holder;

        RecyclerViewHolder(final VH holder) {
            super(holder.itemView);
            this.holder = holder;
            // getPosition on the inner holder is answered by this wrapper's c.
            holder.positionSupplier = this::c;
        }
    }
}
