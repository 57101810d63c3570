/*
 * Maps one attribute id to a one-slot TypedArray resolved against the context's current theme, for
 * ThemeAttrs to read and recycle.
 */
package com.valnelin;

import android.content.Context;
import android.content.res.TypedArray;

import app.function.Mapper;

final class ContextAttrResolver implements Mapper<Integer,TypedArray> {

    private final Context context;

    ContextAttrResolver(Context context) {
        this.context = context;
    }

    @Override
    public final TypedArray apply(Integer attrId) {
        return context.obtainStyledAttributes(new int[]{attrId});
    }
}
