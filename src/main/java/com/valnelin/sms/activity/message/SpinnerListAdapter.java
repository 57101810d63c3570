/*
 * Spinner adapters for picking a font size, font family and font style, where family and style
 * rows are drawn in the face they describe. The base class inflates the platform spinner layouts:
 * the one-argument createViewHolder makes dropdown rows and the two-argument one makes the closed
 * spinner view. Both kinds of row are bound through bindSpinnerView into each subclass's
 * bindTextView. getItem returns the value to store, which is an int size, a family value string or
 * an int style, while the row shows the display text.
 */
package com.valnelin.sms.activity.message;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnelin.list.BaseListAdapter;
import com.valnelin.list.StyledListAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.fonts.FontPackManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter for spinner, used for selecting font family, size and style
 */
public abstract class SpinnerListAdapter extends BaseListAdapter {

    protected final LayoutInflater inflater;

    @Override
    protected ItemHolder createViewHolder(final ViewGroup parent) {
        return createDropdownView(parent);
    }

    @Override
    protected ItemHolder createViewHolder(final ViewGroup parent, int viewType) {
        return createSpinnerView(parent);
    }

    @Override
    protected void onBindViewHolder(final ItemHolder holder, final int index) {
        bindSpinnerView((StyledListAdapter.ViewHolder) holder, index);
    }

    public static final class FontSizeAdapter extends SpinnerListAdapter {

        /**
         * Filled in the constructor with sizes 2 through 50: index 0 holds 2 and index 48 holds
         * 50.
         */
        public final int[] sizes = new int[49];

        @Override
        public final Object getItem(final int position) {
            return getSize(position);
        }

        public FontSizeAdapter(final Context context) {
            super(context);
            // i and s advance together, so each entry is its index plus 2.
            for (int i = 0, s = 2; i < sizes.length; i++, s++) {
                sizes[i] = s;
            }
        }

        @Override
        public final int getItemCount() {
            return sizes.length;
        }

        public final Integer getSize(final int i) {
            return sizes[i];
        }

        @Override
        protected final void bindTextView(final TextView textView, final int position) {
            textView.setText(getSize(position).toString());
        }
    }

    /**
     * Special adapter for rendering font families in their own typeface
     */
    public static final class FontFamilyAdapter extends SpinnerListAdapter {

        /**
         * Entries below this index are the resource-defined system families, and entries at or
         * above it are external fonts; bindTextView relies on this split.
         */
        private final int systemCount;
        private final List<String> familyNames;
        public final List<String> familyValues;
        private final Context appContext;

        @Override
        public final Object getItem(final int position) {
            return getFamilyValue(position);
        }

        public FontFamilyAdapter(final Context context) {
            super(context);
            appContext = context.getApplicationContext();
            final Resources resources = context.getResources();
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList;
            // otherwise the add calls below would throw UnsupportedOperationException.
            familyNames = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.fontFamilityEntries)));
            familyValues = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.fontFamilityValues)));
            // Captured before the external fonts are appended. For example, 4 resource entries
            // plus 2 external fonts give systemCount 4, with positions 4 and 5 being external.
            systemCount = familyNames.size();

            final Iterable<FontPackManager.ExternalFont> fonts = FontPackManager.getInstance(appContext)
                    .getExternalFonts();
            // Names and values are appended in pairs, so index i in familyNames always matches
            // index i in familyValues; the two resource arrays must also be the same length.
            for (FontPackManager.ExternalFont font : fonts) {
                familyNames.add(font.fontName);
                familyValues.add(font.fileName);
            }
        }

        @Override
        public final int getItemCount() {
            return familyNames.size();
        }

        public final String getFamilyValue(final int i) {
            return familyValues.get(i);
        }

        @Override
        protected final void bindTextView(final TextView textView, final int position) {
            final String fontValue = getFamilyValue(position);
            final Typeface typeface;
            // System families are created by name. External fonts are loaded by file through
            // FontPackManager, and any exception shows the unknown_font label and returns without
            // changing the typeface.
            if (position < systemCount) {
                typeface = Typeface.create(fontValue, Typeface.NORMAL);
            } else {
                try {
                    typeface = FontPackManager.getInstance(appContext).createTypeface(appContext, fontValue);
                } catch (Exception e) {
                    textView.setText(R.string.unknown_font);
                    return;
                }
            }
            // When the typeface is null, the row's text and typeface are left as they were.
            if (typeface != null) {
                textView.setTypeface(typeface);
                textView.setText(familyNames.get(position));
            }
        }
    }

    /**
     * Special adapter for rendering font styles in their own typeface style
     */
    public static final class FontStyleAdapter extends SpinnerListAdapter {

        /**
         * Parallel to styleNames. The item count comes from styleNames, so styleValues must be at
         * least as long.
         */
        public final int[] styleValues;
        private final String[] styleNames;

        @Override
        public final Object getItem(final int position) {
            return getStyle(position);
        }

        public FontStyleAdapter(final Context context) {
            super(context);
            final Resources resources = context.getResources();
            styleNames = resources.getStringArray(R.array.fontStyleEntries);
            styleValues = resources.getIntArray(R.array.fontStyleValues);
        }

        @Override
        public final int getItemCount() {
            return styleNames.length;
        }

        public final Integer getStyle(final int i) {
            return styleValues[i];
        }

        @Override
        protected final void bindTextView(final TextView textView, final int position) {
            // Each style is previewed in the serif family, with the stored int used as the
            // Typeface style constant.
            textView.setTypeface(Typeface.create("serif", getStyle(position).intValue()));
            textView.setText(styleNames[position]);
        }
    }

    protected abstract void bindTextView(final TextView textView, final int position);

    protected SpinnerListAdapter(final Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Dropdown rows use the platform dropdown item layout, and the closed spinner uses
     * simple_spinner_item; both expose their text view as holder.text.
     */
    protected final StyledListAdapter.ViewHolder createDropdownView(final ViewGroup parent) {
        return new StyledListAdapter.ViewHolder(inflater.inflate(
                android.R.layout.simple_spinner_dropdown_item, parent, false));
    }

    protected final StyledListAdapter.ViewHolder createSpinnerView(final ViewGroup parent) {
        return new StyledListAdapter.ViewHolder(inflater.inflate(
                android.R.layout.simple_spinner_item, parent, false));
    }

    protected final void bindSpinnerView(final StyledListAdapter.ViewHolder holder, final int position) {
        bindTextView(holder.text, position);
    }
}
