/*
 * Binds list rows to the rows of a Cursor and keeps them in step with it. changeCursor closes the
 * previous cursor, registers a data-set observer and a content observer on the new one and looks
 * up its _id column; either observer turns cursor changes into notifyChanged. getItem and the bind
 * methods move the shared cursor to the requested row before use. When filtering, CursorFilter
 * swaps in a new cursor from filterQueryProvider.
 */
package com.valnelin.list;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import com.valnelin.list.BaseListAdapter.ItemHolder;

import java.io.Closeable;

public abstract class CursorBaseAdapter<VH extends ItemHolder> extends BaseListAdapter<VH>
        implements Filterable, Closeable {

    private final CursorDataObserver dataObserver = new CursorDataObserver();

    private final CursorContentObserver contentObserver = new CursorContentObserver();

    /**
     * When null, filtering keeps the current cursor.
     */
    public FilterQueryProvider filterQueryProvider;

    private Cursor cursor;

    /**
     * Index of the _id column, read by getItemId.
     */
    private int idColumn;

    private CursorFilter filter;

    public CursorBaseAdapter(final Cursor cursor) {
        changeCursor(cursor);
    }

    @Override
    public final Object getItem(final int position) {
        if (cursor != null && !cursor.isClosed()) {
            // Returns the cursor itself, positioned at the row, so the caller must read it before
            // the next move.
            cursor.moveToPosition(position);
        }
        return cursor;
    }

    @Override
    public final long getItemId(final int position) {
        // 0 when there is no open cursor or the row can't be reached.
        return cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)
                ? cursor.getLong(idColumn)
                : 0;
    }

    @Override
    public final int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor.unregisterContentObserver(contentObserver);
            cursor.unregisterDataSetObserver(dataObserver);
            cursor = null;
        }
    }

    public final void changeCursor(final Cursor cursor) {
        close();
        this.cursor = cursor;
        if (this.cursor != null) {
            this.cursor.registerContentObserver(contentObserver);
            this.cursor.registerDataSetObserver(dataObserver);
            // Throws IllegalArgumentException if the cursor has no _id column.
            idColumn = this.cursor.getColumnIndexOrThrow("_id");
        }
        // Fired for a null cursor as well, so observers see an empty list after the cursor is
        // cleared.
        notifyChanged();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CursorFilter();
        }
        return filter;
    }

    @Override
    public final void onBindViewHolder(final VH holder, final int position) {
        // A missing, closed or too short cursor is an error here.
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindCursorItem(holder, cursor);
    }

    @Override
    protected final void onBindDropDownItem(final VH holder, final int position) {
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindCursorItem(holder, cursor);
    }

    public abstract void bindCursorItem(final VH holder, final Cursor cursor);

    private final class CursorDataObserver extends DataSetObserver {

        @Override
        public final void onChanged() {
            notifyChanged();
        }
    }

    private final class CursorFilter extends Filter {

        @Override
        protected FilterResults performFiltering(final CharSequence filter) {
            final Cursor cursor;
            if (filterQueryProvider == null) {
                // Without a provider the current cursor is returned; publishResults then sees the
                // same cursor and changes nothing.
                cursor = CursorBaseAdapter.this.cursor;
            } else {
                // runQuery runs on the filter's worker thread, not the UI thread.
                cursor = filterQueryProvider.runQuery(filter);
            }

            final FilterResults results = new FilterResults();
            if (cursor == null) {
                results.count = 0;
                results.values = null;
            } else {
                results.count = cursor.getCount();
                results.values = cursor;
            }
            return results;
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            if (results.values != null && results.values != cursor) {
                // Only a new, non-null cursor is installed, and changeCursor closes the old one.
                changeCursor((Cursor) results.values);
            }
        }
    }

    private final class CursorContentObserver extends ContentObserver {

        CursorContentObserver() {
            // The Handler binds to the looper of the thread that creates the adapter, and onChange
            // is delivered there.
            super(new Handler());
        }

        @Override
        public final boolean deliverSelfNotifications() {
            // Changes made through this same cursor also trigger onChange.
            return true;
        }

        @Override
        public final void onChange(final boolean selfChange) {
            notifyChanged();
        }

        @Override
        public final void onChange(final boolean selfChange, final Uri uri) {
            notifyChanged();
        }
    }
}
