/*
 * Applies the dialogMode bits at two points: the title bit while the dialog is built, and the
 * width bit in onStart, once the window exists.
 */
package com.valnelin.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Dialog fragment whose window follows dialogMode: bit 1 drops the window title, bit 2 makes the
 * dialog as wide as the screen.
 */
public class SmartDialogFragment extends DialogFragment {
  public int dialogMode;

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    prepareDialog(dialog);
    return dialog;
  }

  protected final void prepareDialog(final Dialog dialog) {
    // requestWindowFeature must come before any content is added, which is why this runs from
    // onCreateDialog.
    if ((dialogMode & 1) != 0) {
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // getDialog is null when the fragment is not shown as a dialog, and then nothing is resized.
    if ((dialogMode & 2) != 0 && getDialog() != null) {
      getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }
}
