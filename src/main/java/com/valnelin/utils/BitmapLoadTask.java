/*
 * Supplier that BitmapCache.display hands to a BitmapLoader when a key is missing from memory; get
 * fetches through the cache's fetchBitmap and stores any non-null result back in its memory cache.
 */
package com.valnelin.utils;

import android.content.Context;
import android.graphics.Bitmap;

import app.function.ImageSupplier;

final class BitmapLoadTask implements ImageSupplier {

    private final BitmapCache data;
    private final Context context;
    private final Object key;

    @Override
    public Bitmap get() {
        @SuppressWarnings("unchecked")
        BitmapCache<Object> cache = data;
        Bitmap bitmap = cache.fetchBitmap(context, key);
        cache.cacheBitmap(key, bitmap);
        return bitmap;
    }

    BitmapLoadTask(BitmapCache data, Context context, Object key) {
        this.data = data;
        this.context = context;
        this.key = key;
    }

}
