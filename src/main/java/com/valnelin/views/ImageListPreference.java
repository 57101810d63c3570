/*
 * ListPreference whose choice dialog shows an icon beside each entry. Icons come from imageMap,
 * built from an int-array resource through ImageIdLookup or set directly by callers. An optional
 * background can be placed behind each icon. The constructor reads both attributes;
 * onPrepareDialogBuilder builds a StyledListAdapter with the current value preselected and makes
 * this preference the click listener.
 */
package com.valnelin.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import app.function.Mapper;
import com.valnelin.R;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.list.StyledListAdapter;
import com.valnelin.utils.PlatformCompat;

public class ImageListPreference extends ListPreference {
    /**
     * Index of the current value, or -1 when findIndexOfValue finds no match.
     */
    protected int selectedIndex;
    public Mapper<Integer, Drawable> imageMap;
    private int backgroundRes;

    public ImageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
        try {
            // An id of 0 means the attribute is absent; imageMap then stays null and the adapter's
            // own icons are used.
            final int imageListId = typedArray.getResourceId(R.styleable.ImageListPreference_imageList, 0);
            if (imageListId != 0) {
                final Context c = getContext();
                final int[] resIds = PlatformCompat.getInstance().getIntArrayResource(c, imageListId);
                imageMap = new ImageIdLookup(this, resIds);
            }

            final int imageBackgroundRes = typedArray.getResourceId(R.styleable.ImageListPreference_imageBackgroundRes, 0);
            if (imageBackgroundRes != 0) {
                final TypedValue typedValue = new TypedValue();
                final Resources.Theme theme = getContext().getTheme();
                // The attribute may name a theme attribute; it is resolved to the resource it
                // points to, and otherwise used directly as a resource id.
                if (theme != null && theme.resolveAttribute(imageBackgroundRes, typedValue, true))
                    backgroundRes = typedValue.resourceId;
                else
                    backgroundRes = imageBackgroundRes;
            }
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * This constructor reads no attributes, so imageMap stays null and backgroundRes stays 0.
     */
    public ImageListPreference(Context context) {
        super(context);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        selectedIndex = findIndexOfValue(getValue());
        final StyledListAdapter adapter = new StyledListAdapter(getEntries()) {
            @Override
            protected final Drawable getIconDrawable(int position) {
                return imageMap != null ? imageMap.apply(position) : super.getIconDrawable(position);
            }

            @Override
            protected final void bindViewHolder(ViewHolder viewHolder, int position) {
                super.bindViewHolder(viewHolder, position);
                // Set after the base binding, so this background replaces any background the base
                // binding gave the icon.
                if (backgroundRes != -1)
                    viewHolder.icon.setBackgroundResource(backgroundRes);
            }

            @Override
            protected final void onBindViewHolder(BaseListAdapter.ItemHolder holder, int position) {
                // Routes the generic binding call to the ViewHolder-typed method above, casting
                // the holder.
                bindViewHolder((ViewHolder) holder, position);
            }
        };
        // Preselects the current value's row.
        adapter.getSelection().selectSingle(selectedIndex);
        builder.setAdapter(adapter.createAdapter(), this);
        super.onPrepareDialogBuilder(builder);
    }
}
