/*
 * Presents a BaseListAdapter to an AbsListView as a BaseAdapter, forwarding counts, ids, view
 * types and binding to the delegate. An AdapterObserver registered on the delegate turns its
 * change events into notifyDataSetChanged calls and queues insert and remove animations. getView
 * reuses holders through the item view's tag, binds through the delegate and plays any animation
 * queued for that position. When a list view is given, its item click, long click and scroll
 * events are routed back to the delegate.
 */
package com.valnelin.list;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.valnelin.list.BaseListAdapter.DataObserver;
import com.valnelin.list.BaseListAdapter.ItemHolder;

public class AnimatedListAdapter<VH extends ItemHolder> extends BaseAdapter {

    /**
     * Insert animations keyed by adapter position, each waiting for the next getView of that
     * position; each one is started once and then dropped.
     */
    private final SparseArray<Animation> pendingAnimations = new SparseArray<>();

    private final BaseListAdapter<VH> delegate;

    /**
     * Resource id of the animation played on a removed row; 0 means no animation, and the row is
     * refreshed away at once.
     */
    public int removeAnimation;

    /**
     * Resource id of the animation played on a newly added row; 0 turns it off.
     */
    public int insertAnimation;

    public AnimatedListAdapter(final BaseListAdapter<VH> delegate) {
        this(null, delegate);
    }

    public AnimatedListAdapter(final AbsListView listView, final BaseListAdapter<VH> delegate) {
        this.delegate = delegate;
        // Registered even without a list view, so data changes still reach notifyDataSetChanged;
        // only the animations need the view.
        delegate.registerObserver(new AdapterObserver(listView));

        if (listView != null) {
            listView.setOnItemClickListener(ItemClickDispatcher.create(delegate));

            listView.setOnItemLongClickListener(ItemLongClickDispatcher.create(delegate));

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(final AbsListView absListView, final int mode) {
                    // Any non-idle scroll state, such as a touch scroll or a fling, turns
                    // selection mode on. Going back to idle turns it off, which makes the delegate
                    // notify a full change.
                    delegate.setSelectionMode(mode != SCROLL_STATE_IDLE);
                }

                @Override
                public void onScroll(final AbsListView absListView, final int i, final int i1,
                        final int i2) {

                }
            });
        }
    }

    /**
     * Ignores the position and returns the shared field; subclasses may override it to pick an
     * animation per row.
     */
    public int getRemoveAnimation(final int position) {
        return removeAnimation;
    }

    public int getInsertAnimation() {
        return insertAnimation;
    }

    @Override
    public final int getCount() {
        return delegate.getItemCount();
    }

    @Override
    public Object getItem(final int position) {
        return delegate.getItem(position);
    }

    @Override
    public final long getItemId(final int position) {
        return delegate.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return delegate.getViewTypeCount();
    }

    @Override
    public final int getItemViewType(final int position) {
        return delegate.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(final int position) {
        // Every row is reported as enabled, so the list view delivers clicks for every position.
        return true;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        final VH holder;
        if (view == null) {
            holder = delegate.createViewHolder(parent, getItemViewType(position));
            // The holder is stored as the view's tag so that a recycled view hands it back through
            // getHolder.
            holder.itemView.setTag(holder);
        } else {
            holder = getHolder(view);
        }
        // Captures this bind's position, so ItemHolder.getPosition answers with the row the view
        // was last bound to.
        holder.positionSupplier = () -> position;
        delegate.bindViewHolder(holder, position);
        final Animation animation = pendingAnimations.get(position);
        if (animation != null) {
            delegate.getItemView(holder).startAnimation(animation);
            // Removing the animation keeps it from replaying when the same position is bound again
            // later.
            pendingAnimations.remove(position);
        }
        return holder.itemView;
    }

    @Override
    public View getDropDownView(final int position, final View view, final ViewGroup parent) {
        final VH holder;
        if (view == null) {
            // Drop-down rows always use view type 0, through the one-argument createViewHolder.
            holder = delegate.createViewHolder(parent);
            holder.itemView.setTag(holder);
        } else {
            holder = getHolder(view);
        }
        delegate.bindDropDownViewHolder(holder, position);
        return holder.itemView;
    }

    @SuppressWarnings("unchecked")
    protected static <VH extends ItemHolder> VH getHolder(final View view) {
        return (VH) view.getTag();
    }

    private final class AdapterObserver extends DataObserver {

        private final AbsListView listView;

        AdapterObserver(final AbsListView listView) {
            this.listView = listView;
        }

        @Override
        public final void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public final void onSelectionChanged(final int position) {
            notifyDataSetChanged();
        }

        @Override
        public final void onItemAdded(final int position) {
            if (listView != null) {
                final int animationId = getInsertAnimation();
                if (animationId != 0) {
                    final Animation animation = AnimationUtils
                            .loadAnimation(listView.getContext(), animationId);
                    // The animation is only queued here; it starts when refresh leads to getView
                    // for this position.
                    pendingAnimations.put(position, animation);
                }
            }

            refresh();
        }

        @Override
        public final void onItemRemoved(final int position) {
            if (listView != null) {
                // Child views are indexed from the first visible row: with a first visible
                // position of 10 and a removed position of 12, child 2 is the row that animates.
                final View view =
                        getItemView(listView, position - listView.getFirstVisiblePosition());
                if (view != null) {
                    final int animation = getRemoveAnimation(position);
                    if (animation != 0) {
                        final Animation anim =
                                AnimationUtils.loadAnimation(listView.getContext(), animation);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(final Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(final Animation animation) {
                                // The data is refreshed only after the animation ends, so the
                                // removed row stays on screen while it plays.
                                refresh();
                            }

                            @Override
                            public void onAnimationRepeat(final Animation animation) {

                            }
                        });
                        delegate.getItemView(getHolder(view)).startAnimation(anim);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }

            // Reached when there is no list view, the row is off screen or the animation id is 0;
            // the row then goes away at once.
            refresh();
        }

        private View getItemView(final AbsListView listView, final int relativePosition) {
            if (relativePosition >= 0 && relativePosition < getCount()) {
                return listView.getChildAt(relativePosition);
            }
            return null;
        }
    }

    protected final void refresh() {
        // An AsyncListAdapter reloads its items in the background and then notifies its observers;
        // any other delegate only redraws through notifyDataSetChanged.
        if (delegate instanceof AsyncListAdapter) {
            ((AsyncListAdapter) delegate).reload();
        } else {
            notifyDataSetChanged();
        }
    }
}
