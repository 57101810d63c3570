package com.valnelin.app;

/**
 * Listener should be used while adding dialog, i.e.:
 * <pre>
 *   dialog.addListener(1, new TextInputResultListener(dialog, this));
 * </pre>
 */
public final class TextInputResultListener implements BaseDialogFragment.DialogResultListener {
  /**
   * The text is read before the base class dismisses, since listeners run first.
   */
  private final TextInputDialogFragment.OnTextEnteredListener listener;
  private final TextInputDialogFragment fragment;

  /**
   * Constructor for listener
   *
   * @param fragment dialog fragment
   * @param listener callback to dispatch the result to
   */
  public TextInputResultListener(final TextInputDialogFragment fragment, final TextInputDialogFragment.OnTextEnteredListener listener) {
    this.fragment = fragment;
    this.listener = listener;
  }

  @Override
  public final void onDialogResult(final BaseDialogFragment dismisser) {
    // textSupplier exists only after createView has run.
    listener.onTextEntered(this.fragment, this.fragment.textSupplier.get());
  }
}
