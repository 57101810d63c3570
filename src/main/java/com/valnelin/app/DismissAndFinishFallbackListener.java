/*
 * Result listener that dismisses the reporting dialog, then finishes the DialogActivity given at
 * construction.
 */
package com.valnelin.app;

final class DismissAndFinishFallbackListener implements BaseDialogFragment.DialogResultListener {
  private final DialogActivity activity;

  DismissAndFinishFallbackListener(final DialogActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onDialogResult(final BaseDialogFragment dismisser) {
    final DialogActivity activity = this.activity;
    dismisser.dismiss();
    activity.finish();
  }
}
