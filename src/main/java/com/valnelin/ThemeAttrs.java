/*
 * Resolves theme attributes to resource ids, colours and flags. Lookups try the context's theme
 * first and, where that fails, read a TypedArray from a Mapper resolver that uses either the
 * context's styled attributes or a given style. resolveTypedValue follows attributes that point at
 * other attributes until it reaches a concrete or null value. Colours given as references are
 * looked up through Resources, while other value types return their raw data. Every TypedArray
 * obtained here is recycled after use.
 */
package com.valnelin;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import app.function.Mapper;

import com.valnelin.sms.R;

/**
 * <p>
 * Helper class for working with Android UI theme attributes.
 * </p>
 */
public final class ThemeAttrs {

    public static int getAttrResourceId(final Context context, final int attrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Passing true makes resolveAttribute follow references to their final value.
        if (theme == null || !theme.resolveAttribute(attrId, typedValue, true)) {
            // Fall back to the context's styled attributes
            TypedArray typedArray = context.obtainStyledAttributes(new int[]{attrId});
            try {
                // When the styled attributes hold no resource id either, the result is 0.
                return typedArray.getResourceId(0, 0);
            } finally {
                typedArray.recycle();
            }
        }
        return typedValue.resourceId;
    }

    /**
     * Returns 0 when neither the theme nor the styled attributes yield a value. For a
     * TYPE_REFERENCE the data field holds a colour resource id, which is looked up through
     * Resources. For any other type the data is returned as is, so a TYPE_INT_COLOR_ARGB8 value
     * gives its packed ARGB int directly.
     */
    public static int getThemeColor(final Context context, final int attr) {
        final TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = context.getTheme();
        boolean resolved = false;
        if (theme != null) {
            resolved = theme.resolveAttribute(attr, typedValue, true);
        }
        if (!resolved) {
            resolved = resolveTypedValue(typedValue, attr, new ContextAttrResolver(context));
        }
        if (resolved) {
            switch (typedValue.type) {
                case TypedValue.TYPE_REFERENCE:
                    return context.getResources().getColor(typedValue.data);
                default:
                    return typedValue.data;
            }
        }
        return 0;
    }


    /**
     * Unlike getThemeColor, this skips the theme and reads only from styleResId. It returns
     * defaultColor when the attribute is missing or resolves to null.
     */
    public static int getColorFromAttr(Context context, int styleResId, int attrId, int defaultColor) {
        final TypedValue typedValue = new TypedValue();
        final boolean resolved = resolveTypedValue(typedValue, attrId, new ResourceAttrResolver(context, styleResId));
        if (resolved) {
            switch (typedValue.type) {
                case TypedValue.TYPE_REFERENCE:
                    return context.getResources().getColor(typedValue.data);
                default:
                    return typedValue.data;
            }
        }
        return defaultColor;
    }

    /**
     * Returns true only when the first slot holds a usable value. A TYPE_ATTRIBUTE value keeps
     * another attribute id in data, so the lookup recurses with that id and the same resolver. A
     * TYPE_NULL value counts as unresolved. The finally block recycles the array on every path,
     * including the early false return.
     */
    private static boolean resolveTypedValue(TypedValue typedValue, int attrId, Mapper<Integer, TypedArray> customAttrResolver) {
        boolean resolved;
        TypedArray typedArray = customAttrResolver.apply(attrId);
        try {
            resolved = typedArray.getValue(0, typedValue);
            if (!resolved) {
                return false;
            }
            switch (typedValue.type) {
                case TypedValue.TYPE_ATTRIBUTE:
                    resolved = resolveTypedValue(typedValue, typedValue.data, customAttrResolver);
                    break;
                case TypedValue.TYPE_NULL:
                    resolved = false;
            }
        } finally {
            typedArray.recycle();
        }
        return resolved;
    }

    /**
     * Reads CustomActionBarColor from the given style as a boolean and defaults to true when the
     * style does not define it.
     */
    public static boolean getCustomActionBarFlag(final Context context, final int styleId) {
        final TypedArray array = context.obtainStyledAttributes(styleId,
                new int[]{ R.attr.CustomActionBarColor });
        try {
            return array.getBoolean(0, true);
        } finally {
            array.recycle();
        }
    }

}
