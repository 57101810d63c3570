package com.valnelin.list;

import android.database.Cursor;

import app.lazy.IndexedSource;
import app.lazy.Seq;
import app.lazy.Seqs;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class CursorList<E> implements IndexedSource<E>, Iterable<E> {

    protected final Cursor cursor;

    public CursorList(final Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public Iterator<E> iterator() {
        return new CursorIterator();
    }

    @Override
    public final int size() {
        // A null cursor counts as an empty list, so callers can size, get and iterate without null
        // checks.
        return cursor == null ? 0 : cursor.getCount();
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public E get(final int i) {
        return cursor != null ? loadItem(i) : null;
    }

    protected E loadItem(int i) {
        // Moves the shared cursor before reading, so a position out of range yields null instead
        // of an exception.
        return cursor.moveToPosition(i) ? readItem(cursor) : null;
    }

    /**
     * Wybiera i mapuje dane z aktualnej pozycji {@link android.database.Cursor} do elementu listy.
     */
    public abstract E readItem(Cursor cursor);

    public final Seq<E> toList() {
        // Reads every item before closing the cursor. This list is closed once the call returns.
        final Seq<E> list = Seqs.of(Seqs.of((Iterable<E>) this).toArrayList());
        close();
        return list;
    }

    final class CursorIterator implements Iterator<E> {

        /**
         * The count is taken once, when the iterator is made. Rows added or removed later are not
         * seen.
         */
        private int count = CursorList.this.size();

        private int position;

        @Override
        public final void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public final E next() {
            if (hasNext()) {
                return CursorList.this.loadItem(position++);
            }
            throw new NoSuchElementException();
        }

        @Override
        public final boolean hasNext() {
            return position < count;
        }
    }
}
