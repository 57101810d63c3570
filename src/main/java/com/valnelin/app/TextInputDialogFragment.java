package com.valnelin.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.function.ImageSupplier;

/**
 * Text input dialog. Text could be supplied
 * using the "StyledDialogFragment:EXTRA_DEFAULT_VALUE" extra.
 *
 * @see com.valnelin.app.ThemedDialogBuilderImpl
 * @see android.support.v4.app.DialogFragment
 */
public final class TextInputDialogFragment extends CustomViewDialogFragment {
  /**
   * Text input listener
   */
  public interface OnTextEnteredListener {
    /**
     * Callback the text entered
     *
     * @param fragment this fragment
     * @param text     the text entered
     */
    void onTextEntered(TextInputDialogFragment fragment, String text);
  }

  /**
   * Set in createView and null until then. It reads the text when called, not when set.
   */
  ImageSupplier<String> textSupplier;

  @Override
  protected final void applyArguments(final DialogBuilder builder) {
    builder.enableDatePicker();
    builder.enableTimePicker();
    super.applyArguments(builder);
  }

  @Override
  protected final View createView(final Context context, final LayoutInflater inflater, final ViewGroup parent) {
    final EditText edit = new EditText(context);
    edit.setText(getArguments().getCharSequence("StyledDialogFragment:EXTRA_DEFAULT_VALUE"));
    edit.requestFocus();
    // Reads the field's current text at call time.
    textSupplier = () -> edit.getText().toString();
    return edit;
  }
}
