package com.valnelin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import c.a.a.j;

/**
 * Ignores options, so there is no bounds pass or sampling. Returns supplier.a() as is.
 */
final class SupplierDecoder implements BitmapLoader.Decoder {
    private final j supplier;

    @Override
    public final Bitmap decode(BitmapFactory.Options options) {
        return (Bitmap) supplier.a();
    }

    SupplierDecoder(j supplier) {
        this.supplier = supplier;
    }
}
