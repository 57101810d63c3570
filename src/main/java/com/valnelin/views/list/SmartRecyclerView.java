/*
 * A RecyclerView that sets its layout manager and item animator from XML attributes and keeps an
 * optional empty view in sync with the adapter's item count. Every constructor ends in
 * initAttributes. Both setEmptyView and setAdapter call observeAdapter, so the empty view and the
 * adapter can be set in either order: whichever comes second registers the observer. That observer
 * then rechecks visibility whenever the adapter reports a change. setSmartAdapter wraps a
 * BaseListAdapter in a RecyclerViewAdapter and goes through the same setAdapter path.
 */
package com.valnelin.views.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.valnelin.R;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.list.RecyclerViewAdapter;

public class SmartRecyclerView extends RecyclerView {

    public SmartRecyclerView(final Context context) {
        super(context);
        initAttributes(context, null);
    }

    public SmartRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public SmartRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * With null attrs, as in the code-only constructor, no layout manager is set here, and the
     * item animator is still installed because animate stays true.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        boolean animate = true;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SmartRecyclerView);
            try {
                // init layout manager
                int recyclerManager = a.getInt(R.styleable.SmartRecyclerView_recyclerManager, 0);
                // Orientation defaults to vertical and reverse layout to false; both apply to the
                // grid and list managers alike.
                int recyclerOrientation = a.getInt(R.styleable.SmartRecyclerView_recyclerOrientation, LinearLayoutManager.VERTICAL);
                boolean recyclerReverse = a.getBoolean(R.styleable.SmartRecyclerView_recyclerReverse, false);
                switch (recyclerManager) {
                    case 1: // grid
                        // Span count defaults to 2 when the grid manager is chosen without a size.
                        int gridCount = a.getInt(R.styleable.SmartRecyclerView_recyclerGridSize, 2);
                        setLayoutManager(new GridLayoutManager(context, gridCount, recyclerOrientation, recyclerReverse));
                        break;
                    case 0: // list
                        setLayoutManager(new LinearLayoutManager(context, recyclerOrientation, recyclerReverse));
                        break;
                    // Any value other than 0 or 1 leaves the layout manager unset, so one must be
                    // supplied from code before RecyclerView can lay out items.
                    default:
                        break;

                }
                // init animation flag
                animate = a.getBoolean(R.styleable.SmartRecyclerView_recyclerAnimation, true);
            } finally {
                // Recycled in finally so the TypedArray is returned even if reading an attribute
                // throws.
                a.recycle();
            }
        }
        // init item animation
        if (animate && !isInEditMode()) {
            // Skipped in the layout editor preview, where isInEditMode is true.
            setItemAnimator(new DefaultItemAnimator());
        }
    }

    /**
     * Shown while the adapter is missing or empty and hidden otherwise; while null, no observer is
     * registered and visibility is never touched.
     */
    private View emptyView;

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        // With no adapter yet, this does nothing; a later setAdapter registers the observer
        // instead.
        observeAdapter();
    }

    /**
     * Creates a RecyclerViewAdapter based on the given {@link BaseListAdapter}
     * and assigns it to this RecyclerView instance.<br/>
     *
     * @param smartAdapter smartAdapter BaseListAdapter implementation to be attached to this RecyclerView
     */
    public void setSmartAdapter(final BaseListAdapter<?> smartAdapter) {
        // The wrapper receives this view as well as the BaseListAdapter.
        setAdapter(new RecyclerViewAdapter<>(this, smartAdapter));
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // super runs first so that getAdapter inside observeAdapter returns the new adapter.
        super.setAdapter(adapter);
        observeAdapter();
    }

    // observe the adapter to keep the empty view in sync
    private void observeAdapter() {
        final RecyclerView.Adapter adapter = getAdapter();
        // Both the empty view and the adapter are needed before observing.
        if (emptyView != null && adapter != null) {

            // Every callback rechecks the item count, including range changes that leave the count
            // the same.
            final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {

                @Override
                public void onChanged() {
                    super.onChanged();
                    updateEmptyVisibility();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    super.onItemRangeChanged(positionStart, itemCount);
                    updateEmptyVisibility();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    updateEmptyVisibility();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    updateEmptyVisibility();
                }

            };
            adapter.registerAdapterDataObserver(observer);
            // Synced at once because the adapter may already hold items when it is attached.
            updateEmptyVisibility();
        }
    }
    // update empty view
    final void updateEmptyVisibility() {
        if (emptyView != null) {
            final RecyclerView.Adapter adapter = getAdapter();
            // For example, 0 items or a null adapter makes the empty view VISIBLE, and 3 items
            // make it GONE.
            final int emptyVisibility = adapter != null && adapter.getItemCount() != 0 ? GONE : VISIBLE;
            emptyView.setVisibility(emptyVisibility);
        }
    }

}
