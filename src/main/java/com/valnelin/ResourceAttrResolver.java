/*
 * Maps one attribute id to a TypedArray read from the style resource fixed at construction rather
 * than from the current theme. ThemeAttrs.getColorFromAttr uses it to take colours from one
 * specific style.
 */
package com.valnelin;

import android.content.Context;
import android.content.res.TypedArray;

import app.function.Mapper;

final class ResourceAttrResolver implements Mapper<Integer,TypedArray> {

    private final Context context;
    private final int attrResId;

    ResourceAttrResolver(Context context, int attrResId) {
        this.context = context;
        this.attrResId = attrResId;
    }

    @Override
    public final TypedArray apply(Integer attrId) {
        return context.obtainStyledAttributes(attrResId, new int[]{attrId});
    }
}
