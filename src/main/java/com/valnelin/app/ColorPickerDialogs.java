/*
 * Two fragment wrappers that build the same ColorPickerDialog from arguments: one on the
 * support-based fragment and one on the platform DialogFragment for API 11 and up. Each reads the
 * initial color and the hex editor and alpha slider flags from the arguments. Each passes its
 * public listener field to the dialog, so that field must be set before the dialog is created.
 */
package com.valnelin.app;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;

import com.valnelin.views.colorpicker.ColorPickerDialog;

public final class ColorPickerDialogs {

  public final static class ColorPickerSupportDialogFragment extends SmartDialogFragment {
    /**
     * Read only when the dialog is built, so reassigning it later does not reach an existing
     * dialog.
     */
    public ColorPickerDialog.ColorChangeListener listener;

    public ColorPickerSupportDialogFragment() {
      setRetainInstance(true);
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
      final Bundle arguments = getArguments();
      // Without arguments the picker starts at black. With arguments but no color key, getInt
      // yields 0, which is fully transparent.
      final int selectedColor = arguments == null ? Color.BLACK : arguments.getInt("com.valnelin.action.results.SELECTED_COLOR");
      final ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), selectedColor);
      // Both toggles are off when the arguments or their keys are absent.
      dialog.setHexEditorEnabled(arguments != null && arguments.getBoolean("com.valnelin.action.HEX_EDITOR_ENABLED", false));
      dialog.setAlphaSliderEnabled(arguments != null && arguments.getBoolean("com.valnelin.action.ALPHA_SLIDER_ENABLED", false));
      dialog.colorChangeListener = listener;
      prepareDialog(dialog);
      return dialog;
    }
  }

  @TargetApi(value = 11)
  public final static class ColorPickerDialogFragment extends DialogFragment {
    public ColorPickerDialog.ColorChangeListener listener;

    public ColorPickerDialogFragment() {
      setRetainInstance(true);
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
      final Bundle arguments = getArguments();
      final int selectedColor = arguments == null ? Color.BLACK : arguments.getInt("com.valnelin.action.results.SELECTED_COLOR");
      final ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), selectedColor);
      dialog.setHexEditorEnabled(arguments != null && arguments.getBoolean("com.valnelin.action.HEX_EDITOR_ENABLED", false));
      dialog.setAlphaSliderEnabled(arguments != null && arguments.getBoolean("com.valnelin.action.ALPHA_SLIDER_ENABLED", false));
      // Same wiring as the support variant, but without the extra prepare step.
      dialog.colorChangeListener = listener;
      return dialog;
    }
  }
}
