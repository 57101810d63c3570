/*
 * Base for dialog fragments that route each result to a listener registered for its id. The
 * builder reports clicks to onButtonClick, and cancel arrives in onCancel as -1; both call the
 * listener stored under that id. The instance is retained across configuration changes.
 * show(Activity) builds the dialog without a fragment manager and keeps the dialog and activity in
 * fields, which getDialog, getHostActivity and dismiss fall back to.
 */
package com.valnelin.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseArray;
import android.view.Window;
import android.view.WindowManager;

import com.valnelin.R;

abstract public class BaseDialogFragment extends DialogFragment implements DialogBuilder.DialogListener {

  /**
   * Holds at most one listener per result id. The map is emptied in onDestroy.
   */
  private final SparseArray<DialogResultListener> listeners = new SparseArray<DialogResultListener>();
  private Dialog dialog;
  int themeResId;
  /**
   * When true, each button result dismisses the dialog after its listener runs. Multi-step
   * subclasses clear it.
   */
  boolean dismissOnAction = true;
  private Activity activity;

  @Override
  public Context getContext() {
    return getHostActivity();
  }

  public BaseDialogFragment() {
    setRetainInstance(true);
  }

  /**
   * Callback listener for dialog results
   *
   * @see com.valnelin.app.BaseDialogFragment#addListener(int, com.valnelin.app.BaseDialogFragment.DialogResultListener)
   */
  public interface DialogResultListener {
    /**
     * Called when the dialog result this listener was added for occurs
     *
     * @param fragment the dialog
     */
    void onDialogResult(BaseDialogFragment fragment);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
    // Resolved on every attach, so builders created in createBuilder overrides can use it.
    this.themeResId = StyledDialogBuilder.resolveTheme(activity, getArguments());
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    // Merge the saved state back into the arguments
    if (savedState != null) {
      // Saved keys replace argument keys of the same name, so later reads from getArguments see
      // the restored values.
      getArguments().putAll(savedState);
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    notifyListener(-1);
    super.onCancel(dialog);
  }

  protected static void applyDialogAnimation(final Dialog dialog) {
    final Window window = dialog.getWindow();
    final WindowManager.LayoutParams wmlp = window.getAttributes();
    wmlp.windowAnimations = R.style.Animation_Dialog;
    window.setAttributes(wmlp);
  }

  @Override
  public Dialog getDialog() {
    final Dialog dialog = super.getDialog();
    return dialog == null ? this.dialog : dialog;
  }

  public final Activity getHostActivity() {
    final Activity host = getActivity();
    return host == null ? activity : host;
  }

  @Override
  public void onDestroyView() {
    final Dialog dialog = getDialog();
    if (dialog != null && getRetainInstance()) {
      // Clearing the dismiss message stops the dialog's dismissal during view teardown of a
      // retained fragment from being reported as a dismiss.
      dialog.setDismissMessage(null);
    }
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    listeners.clear();
    super.onDestroy();
  }

  @Override
  public void onDismissed(int i) {
  }

  @Override
  public final void onButtonClick(final int which) {
    // Result 2 also finishes the host activity
    if (which == 2) {
      getHostActivity().finish();
    }
    // The listener runs before dismissal, so it can still read the dialog's views.
    notifyListener(which);
    if (dismissOnAction) {
      dismiss();
    }
  }

  public final Dialog show(final Activity hostActivity) {
    onAttach(hostActivity);
    // onAttach is called by hand so themeResId and the stored activity are set before building.
    // The null saved state means nothing is restored.
    return dialog = onCreateDialog(null);
  }

  @Override
  public void dismiss() {
    // With no fragment manager, this falls back to the dialog stored by show(Activity), if any.
    if (getFragmentManager() != null) {
      super.dismiss();
    } else if (dialog != null) {
      dialog.dismiss();
    }
  }

  public final void addListener(int ifButtonId, DialogResultListener listener) {
    // A second listener for the same id replaces the first.
    listeners.put(ifButtonId, listener);
  }

  private void notifyListener(final int action) {
    final DialogResultListener listener = listeners.get(action);
    if (listener != null) {
      listener.onDialogResult(this);
    }
  }
}
