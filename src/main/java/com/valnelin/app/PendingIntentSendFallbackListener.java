/*
 * Result listener that fires the stored PendingIntent and then finishes the DialogActivity. It
 * does not dismiss the dialog itself.
 */
package com.valnelin.app;

import android.app.PendingIntent;

final class PendingIntentSendFallbackListener implements BaseDialogFragment.DialogResultListener {
  private final DialogActivity activity;
  private final PendingIntent pendingIntent;

  PendingIntentSendFallbackListener(final DialogActivity dialogActivity, final PendingIntent pendingIntent) {
    this.activity = dialogActivity;
    this.pendingIntent = pendingIntent;
  }

  @Override
  public final void onDialogResult(final BaseDialogFragment dismisser) {
    final DialogActivity activity = this.activity;
    final PendingIntent pendingIntent = this.pendingIntent;
    // A cancelled intent is ignored, so the activity still finishes.
    try {
      pendingIntent.send();
    } catch (final PendingIntent.CanceledException ignored) {
    }
    activity.finish();
  }
}
