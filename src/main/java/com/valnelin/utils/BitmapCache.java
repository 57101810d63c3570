package com.valnelin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import android.support.v4.util.LruCache;

import app.function.ImageLoadCallback;
import app.function.ImageSupplier;

/**
 * Bitmap cache and loader.
 * @param <Key> Key used to load bitmaps and to tag views
 * 
 */
public abstract class BitmapCache<Key> {

    /**
     * Entries are sized in kilobytes: a 40000-byte bitmap counts as 39, and one under 1024 bytes
     * counts as 0.
     */
    static final class MemoryLruCache<Key> extends LruCache {

        @Override
        protected final int sizeOf(Object key, Object value) {
            final Bitmap bitmap = (Bitmap) value;
            return PlatformCompat.getInstance().getBitmapSize(bitmap) >> 10;
        }

        MemoryLruCache() {
            /* Don't use more than 12.5% of available memory (it is in Kb) */
            super((int) (Runtime.getRuntime().maxMemory() >> 10) >> 3);
        }
    }

    private final MemoryLruCache<Key> memoryCache = new MemoryLruCache<Key>();

    /**
     * Defaults to no placeholder; subclasses may override.
     */
    protected ImageLoadCallback<ImageView> getPlaceholder(Context context) {
        return null;
    }

    public final Bitmap load(Context context, Key data) {
        if (data == null) {
            return null;
        }
        Bitmap bitmap = getCached(data);
        if (bitmap == null) {
            // fetchBitmap may return null; that result is not cached, so the next load fetches
            // again.
            bitmap = fetchBitmap(context, data);
            cacheBitmap(data, bitmap);
        }
        return bitmap;
    }

    public void clearMemory() {
        // A limit of -1 evicts every entry.
        memoryCache.trimToSize(-1);
    }

    /**
     * Caches the bitmap under the key; null keys or bitmaps are ignored.
     */
    final void cacheBitmap(Key key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }

        memoryCache.put(key, bitmap);
    }

    public final boolean isCached(Key key) {
        LruCache cache = memoryCache;
        if (key == null) {
            // Null keys throw here, unlike load(), which returns null for them.
            throw new NullPointerException("key == null");
        }
        return cache.snapshot().containsKey(key);
    }

    private Bitmap getCached(Key key) {
        return (Bitmap) memoryCache.get(key);
    }

    public void display(ImageView view, Key data) {
        display(view, data, null, null);
    }

    public final void display(ImageView view, Key data, ImageSupplier<Bitmap> diskLoadSupplier, ImageLoadCallback<Key> diskLoadCallback) {
        Context context = view.getContext();
        // A cache hit is set synchronously and reported to the callback right away.
        Bitmap bitmap = getCached(data);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            if (diskLoadCallback != null) {
                diskLoadCallback.accept(data);
            }
        } else {
            // On a miss, loading is handed to a BitmapLoader keyed by data, and the task caches
            // its result.
            BitmapLoader para = new BitmapLoader();
            para.fromSupplier(new BitmapLoadTask(this, context, data));
            para.intoTagged(view, data, getPlaceholder(context), diskLoadSupplier, diskLoadCallback);
        }
    }

    /**
     * Loads the bitmap for the given key; called when it is not in the memory cache.
     */
    protected abstract Bitmap fetchBitmap(Context context, Key data);

}
