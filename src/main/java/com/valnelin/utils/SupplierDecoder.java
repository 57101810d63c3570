package com.valnelin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.function.ImageSupplier;

/**
 * Ignores options, so there is no bounds pass or sampling. Returns supplier.get() as is.
 */
final class SupplierDecoder implements BitmapLoader.Decoder {
    private final ImageSupplier supplier;

    @Override
    public final Bitmap decode(BitmapFactory.Options options) {
        return (Bitmap) supplier.get();
    }

    SupplierDecoder(ImageSupplier supplier) {
        this.supplier = supplier;
    }
}
