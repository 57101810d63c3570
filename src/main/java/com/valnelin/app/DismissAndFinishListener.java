/*
 * Result listener that dismisses the reporting dialog, then finishes the DialogActivity it holds.
 */
package com.valnelin.app;

final class DismissAndFinishListener implements BaseDialogFragment.DialogResultListener {
  private final DialogActivity activity;

  DismissAndFinishListener(final DialogActivity dialogActivity) {
    activity = dialogActivity;
  }

  @Override
  public final void onDialogResult(final BaseDialogFragment dismisser) {
    final DialogActivity activity = this.activity;
    dismisser.dismiss();
    activity.finish();
  }
}
