/*
 * Decodes a held byte array as a BitmapLoader.Decoder and passes the options through, so
 * bounds-only passes and sampling apply.
 */
package com.valnelin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class ByteArrayDecoder implements BitmapLoader.Decoder {

    private final byte[] data;

    @Override
    public final Bitmap decode(final BitmapFactory.Options options) {
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public ByteArrayDecoder(final byte[] data) {
        this.data = data;
    }
}
