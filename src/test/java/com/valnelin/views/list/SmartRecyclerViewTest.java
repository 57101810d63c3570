/*
 * Checks that a SmartRecyclerView shows its empty view exactly while its AsyncListAdapter holds no
 * items, following the adapter from empty to two items and back to empty. The adapter makes bare
 * holders and binds nothing, because only the item count matters here.
 */
package com.valnelin.views.list;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.lazy.MutableList;
import com.valnelin.list.AsyncListAdapter;
import com.valnelin.list.BaseListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartRecyclerViewTest {
    @Test
    public void emptyViewShowsOnlyWhileTheAdapterHasNoItems() {
        final Context context = RuntimeEnvironment.getApplication();
        final SmartRecyclerView list = new SmartRecyclerView(context);
        final View empty = new View(context);
        final AsyncListAdapter<String, BaseListAdapter.ItemHolder> adapter = new AsyncListAdapter<String, BaseListAdapter.ItemHolder>() {
            @Override
            protected BaseListAdapter.ItemHolder createViewHolder(ViewGroup parent, int viewType) {
                return new BaseListAdapter.ItemHolder(new View(parent.getContext()));
            }

            @Override
            protected void bindItem(BaseListAdapter.ItemHolder holder, String item, int position) {
            }
        };
        // The empty view is set before the adapter, and no items have been set yet when visibility
        // is first checked.
        list.setEmptyView(empty);
        list.setSmartAdapter(adapter);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // setItems alone must change the visibility: no layout pass or looper idle runs between
        // the call and the check.
        adapter.setItems(new MutableList<>("a", "b"));
        assertEquals(View.GONE, empty.getVisibility());

        // An empty MutableList must bring the view back, so visibility follows every change of
        // items, not only the first.
        adapter.setItems(new MutableList<String>());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
