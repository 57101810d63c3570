/*
 * A colour picker built in code. color holds the current ARGB value, and slider moves or hex edits
 * update it and redraw the preview and the other controls through showColor. The enable flags and
 * colorChangeListener are read in onCreate, so they must be set before the dialog is first shown.
 * OK passes color to the listener; Cancel only closes.
 */
package com.valnelin.views.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks a colour with one slider per channel (alpha only when enabled) and, when enabled, a hex
 * editor; OK hands the colour to colorChangeListener.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener, TextWatcher {

    public interface ColorChangeListener {
        void onColorChanged(int color);
    }

    /**
     * Captured in onCreate, so assigning it later has no effect on the OK button.
     */
    public ColorChangeListener colorChangeListener;
    private int color;
    private boolean hexEditorEnabled;
    private boolean alphaSliderEnabled;
    /**
     * Indexes 0 to 3 are alpha, red, green and blue.
     */
    private final SeekBar[] sliders = new SeekBar[4];
    private View preview;
    private EditText hexEditor;

    public ColorPickerDialog(Context context, int color) {
        super(context);
        this.color = color;
    }

    public void setHexEditorEnabled(boolean enabled) {
        hexEditorEnabled = enabled;
    }

    public void setAlphaSliderEnabled(boolean enabled) {
        alphaSliderEnabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Context context = getContext();
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        // The preview strip is 48 dp tall, converted to pixels with the display density.
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * context.getResources().getDisplayMetrics().density));
        hexEditor = new EditText(context);
        hexEditor.setSingleLine();
        hexEditor.setVisibility(hexEditorEnabled ? View.VISIBLE : View.GONE);
        layout.addView(hexEditor);
        // Channels in ARGB order; alpha's slider is hidden unless enabled.
        for (int i = 0; i < sliders.length; i++) {
            sliders[i] = new SeekBar(context);
            sliders[i].setMax(255);
            layout.addView(sliders[i]);
        }
        // A hidden alpha slider still holds the colour's alpha, so moving the other sliders keeps
        // the starting alpha.
        sliders[0].setVisibility(alphaSliderEnabled ? View.VISIBLE : View.GONE);
        // Done before the listeners are attached, so filling the controls triggers no callbacks.
        showColor(true);
        for (SeekBar slider : sliders)
            slider.setOnSeekBarChangeListener(this);
        hexEditor.addTextChangedListener(this);
        setView(layout);
        final ColorChangeListener listener = colorChangeListener;
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onColorChanged(color);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        // Called last because AlertDialog builds its content from the view and buttons in its own
        // onCreate.
        super.onCreate(savedInstanceState);
    }

    private void showColor(boolean updateHex) {
        // Setting progress from code reports fromUser as false, so onProgressChanged does not loop
        // back.
        preview.setBackgroundColor(color);
        sliders[0].setProgress(Color.alpha(color));
        sliders[1].setProgress(Color.red(color));
        sliders[2].setProgress(Color.green(color));
        sliders[3].setProgress(Color.blue(color));
        if (updateHex)
            hexEditor.setText(String.format("%08X", color));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reacts only to the user's drags, not to showColor's updates from code.
        if (fromUser) {
            // E.g. sliders at 255, 16, 32 and 48 give 0xFF102030, and the hex field is rewritten
            // to match.
            color = Color.argb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress(), sliders[3].getProgress());
            showColor(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Text that showColor sets during a slider drag arrives here without focus and is ignored,
        // which avoids a feedback loop.
        if (!hexEditor.hasFocus())
            return;
        try {
            // parseColor accepts six digits (opaque) or eight digits with alpha first; e.g.
            // 80FF0000 is half-transparent red.
            color = Color.parseColor("#" + s);
            // The hex text is not rewritten, so the cursor and the typed input stay as they are.
            showColor(false);
        } catch (IllegalArgumentException ignored) {
            // not a colour yet
        }
    }
}
