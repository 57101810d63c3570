/*
 * Preference that stores a date or time as a long. Clicking it opens a date-time picker set to the
 * stored value, or the current time when none is stored. A DateTimeSetListener holding this
 * preference is handed to the picker, and persistValue stores a value, then notifies change
 * listeners.
 */
package com.valnelin.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import com.valnelin.R;
import com.valnelin.app.DateTimePickerDialogFragment;
import com.valnelin.app.StyledDialogBuilder;

public class DateTimePreference extends Preference {
    private DateTimePickerDialogFragment dialog;

    /**
     * @param context The Context this is associated with.
     * @param attrs   An attribute set containing the attributes to be applied
     *                to the Preference from the XML.
     */
    public DateTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray dialogType = context.obtainStyledAttributes(attrs, R.styleable.DateTimePreference);
        boolean showTime;
        boolean showDate;
        try {
            // Without these attributes the picker shows time only, because showTime defaults to
            // true and showDate to false.
            showTime = dialogType.getBoolean(R.styleable.DateTimePreference_showTime, true);
            showDate = dialogType.getBoolean(R.styleable.DateTimePreference_showDate, false);
        } finally {
            dialogType.recycle();
        }

        // The context must be an Activity. The dialog fragment is built once here and reused on
        // every click.
        dialog = (DateTimePickerDialogFragment) StyledDialogBuilder.dateTimePickerDialog((Activity) context, showDate, showTime, 0L, new DateTimeSetListener(this)).dialogFragment;
    }

    final void persistValue(long value) {
        persistLong(value);
        // The result of callChangeListener is ignored, so the value is already stored even if a
        // listener rejects it.
        callChangeListener(value);
    }

    @Override
    protected void onClick() {
        long current = getPersistedLong(System.currentTimeMillis());
        // The default is rewritten into the fragment's arguments before each show, so the picker
        // opens at the latest stored value.
        dialog.getArguments().putLong("StyledDialogFragment:EXTRA_DEFAULT_VALUE", current);
        dialog.show((Activity) getContext()).show();
        super.onClick();
    }
}
