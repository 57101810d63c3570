/*
 * Maps an entry index to its icon by looking up ids[position] and loading that drawable through
 * PlatformCompat in the preference's context.
 */
package com.valnelin.views;

import android.graphics.drawable.Drawable;

import app.function.Mapper;
import com.valnelin.utils.PlatformCompat;

/**
 * Icon of an ImageListPreference entry: the drawable whose id stands at the entry's index.
 */
final class ImageIdLookup implements Mapper<Integer, Drawable> {
    private final ImageListPreference preference;
    private final int[] ids;

    ImageIdLookup(final ImageListPreference preference, final int[] ids) {
        this.preference = preference;
        this.ids = ids;
    }

    @Override
    public Drawable apply(final Integer position) {
        // A position outside ids throws ArrayIndexOutOfBoundsException, and a null position fails
        // on unboxing.
        return PlatformCompat.getInstance().getDrawableCompat(preference.getContext(), ids[position]);
    }
}
