/*
 * An EditText that, when the showClearOnEditText preference is on, shows a clear icon at its right
 * edge while it holds text. A text watcher calls updateClearIcon on every change, and a touch
 * listener empties the text when a finger lifts over the icon's area. With the preference off,
 * neither listener is added and no icon is shown.
 */
package com.valnelin.sms.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.valnelin.sms.R;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.utils.PlatformCompat;

public class MessageEditor extends EditText {

    Drawable clearIcon;

    public MessageEditor(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setupClearButton();
    }

    public MessageEditor(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupClearButton();
    }

    public MessageEditor(final Context context) {
        super(context);
        setupClearButton();
    }

    private void setupClearButton() {
        // In the layout editor preview the preferences are not read and no clear button is set up.
        if (isInEditMode()) return;

        final AppPreferences prefs = AppPreferences.getInstance();

        // Read once when the view is built; changing the preference later does not affect existing
        // editors.
        if(prefs.getBooleanPreference("showClearOnEditText")) {
            clearIcon = PlatformCompat.getInstance().getDrawableCompat(getContext(), R.drawable.ic_clear);

            updateClearIcon();

            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public final boolean onTouch(final View v, final MotionEvent event) {
                    // Index 2 is the right-hand drawable, which updateClearIcon removes when the
                    // text is empty, so taps then do nothing.
                    if (getCompoundDrawables()[2] != null) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // With width 400, right padding 16 and an icon 48 wide, only a release
                            // at x greater than 336 clears the text.
                            if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                                MessageEditor.this.setText("");
                            }
                        }
                    }
                    // Returning false lets the EditText still handle the touch, so cursor
                    // placement and the keyboard keep working.
                    return false;
                }
            });

            this.addTextChangedListener(new TextWatcher() {
                @Override
                public final void beforeTextChanged(final CharSequence s, final int start, final int count,
                                                    final int after) {
                }

                @Override
                public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    updateClearIcon();
                }

                @Override
                public final void afterTextChanged(final Editable s) {
                }
            });
        }
    }

    protected final void updateClearIcon() {
        if (TextUtils.isEmpty(MessageEditor.this.getText().toString())) {
            MessageEditor.this.setCompoundDrawables(null, null, null, null);
        } else {
            // The intrinsic-bounds variant sets the icon's bounds to its own size, which the
            // drawable needs in order to be drawn.
            MessageEditor.this.setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
        }
    }

}
