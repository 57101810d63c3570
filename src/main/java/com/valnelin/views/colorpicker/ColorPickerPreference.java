/*
 * A preference holding one colour int. value starts from the persisted int or the XML default. A
 * click opens a ColorPickerDialog on that value with this preference as listener, and
 * onColorChanged saves the choice.
 */
package com.valnelin.views.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A colour setting: a click opens the ColorPickerDialog on the stored colour, and OK stores the
 * picked one as an int once the change listener accepts it.
 */
public class ColorPickerPreference extends Preference implements ColorPickerDialog.ColorChangeListener {
    private int value = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing XML default at index falls back to black.
        return a.getColor(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current value (black) is the fallback for a missing stored int.
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
    }

    @Override
    protected void onClick() {
        final ColorPickerDialog dialog = new ColorPickerDialog(getContext(), value);
        dialog.colorChangeListener = this;
        dialog.show();
    }

    @Override
    public void onColorChanged(int color) {
        // A rejecting change listener leaves value and storage untouched; otherwise notifyChanged
        // refreshes the shown preference.
        if (callChangeListener(color)) {
            value = color;
            persistInt(color);
            notifyChanged();
        }
    }
}
