/*
 * Covers three list adapters. CheckableAdapter inside a SmartListView toggles a row's selection on
 * each tap and draws selected rows checked. An AsyncListAdapter loads its items through
 * queryItems, then notifies observers and calls onLoaded. A CursorBaseAdapter binds rows by
 * position, takes item ids from the "_id" column and closes its old cursor when given a new one.
 * The shared observer and the seen list record notifications and callbacks in the order they
 * happen.
 */
package com.valnelin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import app.lazy.IndexedSource;
import app.lazy.MutableList;

import com.valnelin.list.BaseListAdapter.ItemHolder;
import com.valnelin.views.list.SmartListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Object> seen = new ArrayList<>();

	/**
	 * Logs each change notification into seen, so its place among other entries shows call order.
	 */
	private final BaseListAdapter.DataObserver observer = new BaseListAdapter.DataObserver() {
		@Override
		public void onChanged() {
			seen.add("changed");
		}
	};

	@Test
	public void tappedRowsAreSelectedAndShownChecked() {
		final SmartListView list = new SmartListView(context);
		final CheckableAdapter adapter = new CheckableAdapter(new CharSequence[] { "a", "b", "c" });
		// attachAdapter wraps the adapter and returns the wrapper that builds the row views.
		final AnimatedListAdapter<?> rows = list.attachAdapter(adapter);
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		// Tapping row 2 twice selects and then deselects it, while row 1 stays selected.
		list.performItemClick(null, 2, 2);
		assertTrue(adapter.isSelected(1));
		assertFalse(adapter.isSelected(2));
		// selectSingle(0) clears the other selections and selects only row 0.
		adapter.getSelection().selectSingle(0);
		assertFalse(adapter.isSelected(1));
		// Rows come from the wrapper, and their text1 is a CheckedTextView that reflects the
		// selection.
		assertTrue(((CheckedTextView) rows.getView(0, null, list).findViewById(android.R.id.text1)).isChecked());
		assertFalse(((CheckedTextView) rows.getView(1, null, list).findViewById(android.R.id.text1)).isChecked());
	}

	@Test
	public void reloadQueriesItemsInTheBackgroundThenReportsThem() {
		// Running AsyncTask work inline makes the background query finish on the calling thread;
		// the idle below then delivers the result on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final AsyncListAdapter<String, ItemHolder> adapter = new AsyncListAdapter<String, ItemHolder>() {
			@Override
			protected IndexedSource<String> queryItems() {
				return new MutableList<>("x", "y");
			}

			@Override
			protected void onLoaded() {
				// getItem(1) is "y", which shows the loaded items are in place when onLoaded runs.
				seen.add(getItem(1));
			}

			@Override
			protected ItemHolder createViewHolder(ViewGroup parent, int viewType) {
				return new ItemHolder(new View(context));
			}

			@Override
			protected void bindItem(ItemHolder holder, String item, int position) {
			}
		};
		adapter.registerObserver(observer);
		adapter.reload();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, adapter.getItemCount());
		// The observer fires before onLoaded, and onLoaded can already read the new items.
		assertEquals(java.util.Arrays.asList("changed", "y"), seen);
	}

	@Test
	public void cursorRowsAreBoundByPositionAndANewCursorClosesTheOld() {
		final MatrixCursor first = new MatrixCursor(new String[] { "_id", "name" });
		first.addRow(new Object[] { 7L, "Ann" });
		first.addRow(new Object[] { 9L, "Bob" });
		final CursorBaseAdapter<ItemHolder> adapter = new CursorBaseAdapter<ItemHolder>(first) {
			@Override
			protected ItemHolder createViewHolder(ViewGroup parent, int viewType) {
				return new ItemHolder(new View(context));
			}

			@Override
			public void bindCursorItem(ItemHolder holder, Cursor cursor) {
				seen.add(cursor.getString(1));
			}
		};
		final ItemHolder holder = new ItemHolder(new View(context));
		// Position 1 is Bob's row, whose _id is 9.
		assertEquals(9L, adapter.getItemId(1));
		adapter.bindViewHolder(holder, 1);
		assertEquals(Collections.singletonList("Bob"), seen);
		// There are only two rows, so binding position 2 throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> adapter.bindViewHolder(holder, 2));

		// The observer is registered only now, so the change notification lands at index 1 of
		// seen, after "Bob".
		adapter.registerObserver(observer);
		final MatrixCursor second = new MatrixCursor(new String[] { "_id", "name" });
		second.addRow(new Object[] { 3L, "Cy" });
		adapter.changeCursor(second);
		// Replacing the cursor closes the old one; after that, the count and ids come from the new
		// cursor.
		assertTrue(first.isClosed());
		assertEquals(1, adapter.getItemCount());
		assertEquals(3L, adapter.getItemId(0));
		assertEquals("changed", seen.get(1));
	}
}
