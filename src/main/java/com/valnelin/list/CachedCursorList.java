/*
 * Puts an LRU cache in front of CursorList's row loading, so repeated reads of a position reuse
 * the built item instead of moving the cursor again; the default capacity is 50 items.
 */
package com.valnelin.list;

import android.database.Cursor;
import android.support.v4.util.LruCache;

public abstract class CachedCursorList<E> extends CursorList<E> {

    private final LruCache<Integer, E> cache;

    public CachedCursorList(final Cursor cursor) {
        this(cursor, 50);
    }

    public CachedCursorList(final Cursor cursor, final int cacheSize) {
        super(cursor);
        cache = new LruCache<Integer, E>(cacheSize) {
            @Override
            protected final E create(final Integer id) {
                // Called only on a cache miss; when the cursor can't reach the position, the null
                // result is not cached by LruCache.
                return CachedCursorList.super.loadItem(id);
            }
        };
    }

    @Override
    protected final E loadItem(final int position) {
        return cache.get(position);
    }
}
