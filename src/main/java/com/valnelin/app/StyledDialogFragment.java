/*
 * Builds its dialog from argument extras through a DialogBuilder instead of a view hierarchy.
 * onCreateDialog checks the arguments, sets cancelability and gets a builder from createBuilder.
 * It registers this fragment as the builder's click listener and lets applyArguments copy the
 * title, icon, message and button texts. It then creates the dialog and applies the shared window
 * animation. Subclasses change the builder or add content by overriding createBuilder and
 * applyArguments.
 */
package com.valnelin.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Styled dialog fragment with arguments semantics
 */
public class StyledDialogFragment extends BaseDialogFragment {

  /**
   * @return a new dialog builder
   */
  protected DialogBuilder createBuilder() {
    return new SupportDialogBuilder(getHostActivity());
  }

  /**
   * Called to apply arguments to the dialog builder. Override it to supply your own dialog arguments
   *
   * @param builder the dialog builder to apply
   */
  protected void applyArguments(final DialogBuilder builder) {
    final Bundle args = getArguments();
    final CharSequence dialogTitle = args.getCharSequence("StyledDialogFragment:EXTRA_TITLE");
    if (dialogTitle != null) {
      builder.setTitle(dialogTitle);
    }
    final int dialogTitleIcon = args.getInt("StyledDialogFragment:EXTRA_TITLE_ICON_RES");
    // 0 means no icon key was given.
    if (dialogTitleIcon != 0) {
      builder.setIcon(dialogTitleIcon);
    }
    final CharSequence message = args.getCharSequence("StyledDialogFragment:EXTRA_MESSAGE");
    if (message != null) {
      builder.setMessage(message);
    }
    final CharSequence neutralText = args.getCharSequence("StyledDialogFragment:EXTRA_NEUTRAL_TEXT");
    if (neutralText != null) {
      builder.setNeutralButton(neutralText);
    }
    final CharSequence negativeText = args.getCharSequence("StyledDialogFragment:EXTRA_NEGATIVE_TEXT");
    if (negativeText != null) {
      builder.setNegativeButton(negativeText);
    }
    final CharSequence positiveText = args.getCharSequence("StyledDialogFragment:EXTRA_POSITIVE_TEXT");
    if (positiveText != null) {
      // The positive button reports result 1 unless another action id is supplied.
      builder.setPositiveButton(positiveText, args.getInt("StyledDialogFragment:EXTRA_POSITIVE_ACTION", 1));
    }
  }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // No fragment view is created; all content comes from the builder's dialog.
    return null;
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final Bundle args = getArguments();
    if (args == null) {
      throw new IllegalStateException("Dialog built without arguments");
    }
    // Cancelable unless the arguments turn it off.
    setCancelable(args.getBoolean("StyledDialogFragment:EXTRA_FRAGMENT_CANCELABLE", true));
    final DialogBuilder builder = createBuilder();
    // Registers this fragment so that button clicks reach onButtonClick and, through it, the
    // registered listeners.
    builder.setListener(this);
    applyArguments(builder);
    try {
      final Dialog dialog = builder.create();
      applyDialogAnimation(dialog);
      return dialog;
    } catch (final RuntimeException e) {
      // Wraps builder failures with the class name and arguments, so the failing dialog can be
      // identified.
      throw new RuntimeException("Crash when building " + getClass().getSimpleName() + " with args " + args.toString(), e);
    }
  }
}
