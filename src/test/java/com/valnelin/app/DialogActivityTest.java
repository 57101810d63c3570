/*
 * Checks DialogActivity, built from createIntent with a message and an OK PendingIntent plus a
 * cancel PendingIntent in an extra. Its AlertDialog's positive and negative buttons must each send
 * their own broadcast and finish the activity. A receiver registered on the application context
 * collects the actions sent, so their order shows which button fired which intent.
 */
package com.valnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
	@Test
	public void okAndCancelSendTheirPendingIntentsAndClose() {
		final Context context = RuntimeEnvironment.getApplication();
		final List<String> sent = new ArrayList<>();
		// One filter covers both actions, so a single receiver records both.
		final IntentFilter filter = new IntentFilter("test.OK");
		filter.addAction("test.CANCEL");
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				sent.add(intent.getAction());
			}
		}, filter, Context.RECEIVER_EXPORTED);
		// The cancel PendingIntent goes in under its raw extra name, since createIntent takes only
		// the OK one.
		final Intent intent = DialogActivity.createIntent(context, "Stop?",
				PendingIntent.getBroadcast(context, 1, new Intent("test.OK"), PendingIntent.FLAG_IMMUTABLE))
				.putExtra("com.valnelin.app.DialogActivity.EXTRA_PENDING_INTENT_ON_CANCEL",
						PendingIntent.getBroadcast(context, 2, new Intent("test.CANCEL"), PendingIntent.FLAG_IMMUTABLE));
		for (final int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			// A fresh activity for each button, because a click finishes the activity that shows
			// the dialog.
			final DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
			// Idling the main looper lets the dialog appear before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// No neutral action was given, so the neutral button is hidden.
			assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
			dialog.getButton(button).performClick();
			// Idle again so the work queued by the click runs before the checks.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
		}
		// Positive, then negative, gave OK, then CANCEL.
		assertEquals(Arrays.asList("test.OK", "test.CANCEL"), sent);
	}
}
