package com.valnelin;

import android.content.Context;
import android.content.res.TypedArray;

import c.a.a.d;

/**
 * Resolves against the context's theme; the caller owns the returned array and must recycle it.
 */
final class ContextAttrResolver implements d<Integer,TypedArray> {

    private final Context context;

    ContextAttrResolver(Context context) {
        this.context = context;
    }

    @Override
    public final TypedArray a(Integer attrId) {
        return context.obtainStyledAttributes(new int[]{attrId});
    }
}
