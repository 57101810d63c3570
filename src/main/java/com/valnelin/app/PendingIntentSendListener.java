/*
 * Result listener that sends its PendingIntent and then finishes the held DialogActivity, without
 * dismissing the dialog.
 */
package com.valnelin.app;

import android.app.PendingIntent;

final class PendingIntentSendListener implements BaseDialogFragment.DialogResultListener {
  private final DialogActivity activity;
  private final PendingIntent pendingIntent;

  PendingIntentSendListener(final DialogActivity activity, final PendingIntent intent) {
    this.activity = activity;
    pendingIntent = intent;
  }

  @Override
  public final void onDialogResult(final BaseDialogFragment dismisser) {
    final DialogActivity activity = this.activity;
    final PendingIntent pendingIntent = this.pendingIntent;
    // A cancelled intent is swallowed, so finishing always follows.
    try {
      pendingIntent.send();
    } catch (final PendingIntent.CanceledException ignored) {
    }
    activity.finish();
  }
}
