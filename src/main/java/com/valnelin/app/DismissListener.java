/*
 * Stateless result listener, shared as one instance, that only dismisses the dialog that reported
 * the result.
 */
package com.valnelin.app;

import android.support.v4.app.DialogFragment;

final class DismissListener implements BaseDialogFragment.DialogResultListener {
  private static final DismissListener instance = new DismissListener();

  private DismissListener() {
  }

  public static BaseDialogFragment.DialogResultListener getInstance() {
    return instance;
  }

  @Override
  public final void onDialogResult(final BaseDialogFragment dismisser) {
    ((DialogFragment) dismisser).dismiss();
  }
}
