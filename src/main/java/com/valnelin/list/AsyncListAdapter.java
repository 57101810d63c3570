/*
 * Binds list rows to items from an IndexedSource that can be reloaded off the UI thread. reload
 * starts a LoadTask whose background step calls queryItems and whose UI-thread step passes the
 * result to setItems and then calls onLoaded. setItems closes a replaced cursor-backed source and
 * notifies observers. Subclasses supply bindItem and may override queryItems and getItems.
 */
package com.valnelin.list;

import android.os.AsyncTask;

import app.lazy.IndexedSource;

import com.valnelin.list.BaseListAdapter.ItemHolder;

import java.io.Closeable;

public abstract class AsyncListAdapter<T, VH extends ItemHolder> extends BaseListAdapter<VH>
        implements Closeable {

    private IndexedSource<T> items;

    @Override
    public void close() {
        // Only cursor-backed sources hold a cursor to release; other sources are left as they are.
        if (items instanceof CursorList) {
            ((CursorList) items).close();
        }
    }

    @Override
    public final int getItemCount() {
        final IndexedSource<T> items = getItems();
        // A null source counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(final int position) {
        return getItems().get(position);
    }

    public final void setItems(final IndexedSource<T> items) {
        // Reloading the same instance keeps it open; only a different source closes the old one.
        if (this.items != items) {
            close();
        }
        this.items = items;
        notifyChanged();
    }

    public IndexedSource<T> getItems() {
        return items;
    }

    @Override
    public final void onBindViewHolder(final VH holder, final int position) {
        bindItem(holder, getItem(position), position);
    }

    protected abstract void bindItem(final VH holder, final T item, final int position);

    public final void reload() {
        new LoadTask().execute();
    }

    /**
     * Wykonywane w wątku tła.
     */
    protected IndexedSource<T> queryItems() {
        // By default returns the current source, so reload only re-notifies observers with
        // unchanged data.
        return getItems();
    }

    /**
     * Wykonywane w wątku UI.
     */
    protected void onLoaded() {

    }

    private final class LoadTask extends AsyncTask<Void, Void, IndexedSource<T>> {

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final IndexedSource<T> doInBackground(final Void[] params) {
            return queryItems();
        }

        @Override
        protected final void onPostExecute(final IndexedSource<T> result) {
            setItems(result);
            onLoaded();
        }
    }
}
