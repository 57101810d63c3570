/*
 * Activity that shows a single styled dialog described by intent extras and can fire
 * PendingIntents when the user picks OK or Cancel. createIntent packs the message and OK intent;
 * onCreate reads title and message, createDialogBuilder gives the base look, and setupDialog adds
 * buttons from further extras.
 */
package com.valnelin.app;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valnelin.R;

public class DialogActivity extends FullWidthAppCompatDialog {
	
	/**
	 * Uses the abort-service message string as the dialog text.
	 */
	public static Intent createIntent(final Context context, final PendingIntent intentOnOk) {
		return createIntent(context, 
				context.getString(R.string.action_abort_service_message), intentOnOk);
	}

	public static Intent createIntent(final Context context, 
			final CharSequence message, final PendingIntent intentOnOk) {
		final Intent i = new Intent(context, DialogActivity.class);
		i.putExtra("com.valnelin.app.DialogActivity.EXTRA_MESSAGE", message);
		i.putExtra("com.valnelin.app.DialogActivity.EXTRA_PENDING_INTENT_ON_OK", intentOnOk);
		return i;
	}
	
	public static Intent createIntent(final Context context, 
			final CharSequence message) {
		return createIntent(context, message, (PendingIntent) null);
	}
	
	@SuppressLint("AppCompatMethod")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, since window features cannot be requested once content
		// has been set.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		final Intent i = getIntent();
		final StyledDialogBuilder dialog = createDialogBuilder();
		final CharSequence title = i.getCharSequenceExtra("com.valnelin.app.DialogActivity.EXTRA_TITLE");
		if (title != null) {
			dialog.setTitle(title);
		}
		final CharSequence message = i.getCharSequenceExtra("com.valnelin.app.DialogActivity.EXTRA_MESSAGE");
		if (message != null) {
			dialog.setMessage(message);
		}
		
		setupDialog(dialog);
		
		dialog.show2();
	}

	@Override
	protected final boolean isWidthMatchParent() {
		return false;
	}

	public StyledDialogBuilder createDialogBuilder() {
		final StyledDialogBuilder dialog = StyledDialogBuilder.defaultDialog(this);
		dialog.setTitleIcon(android.R.drawable.ic_dialog_info);
		dialog.tag = "com.valnelin.DIALOG_ACTIVITY";
		dialog.addToBackStack = true;
		// Not cancelable, so back presses do not close it and it ends through its buttons.
		dialog.setCancelable(false);
		return dialog;
	}
	
	public void setupDialog(final StyledDialogBuilder dialog) {
		final Intent i = getIntent();
		// Button labels come from optional extras and default to the system OK and Cancel strings.
		String okButton = i.getStringExtra("com.valnelin.app.DialogActivity.EXTRA_BUTTON_OK");
		if (okButton == null) 
			okButton = getString(android.R.string.ok);
		final PendingIntent intentIfOk = i.getParcelableExtra("com.valnelin.app.DialogActivity.EXTRA_PENDING_INTENT_ON_OK");
		final PendingIntent intentIfCancel = getIntent().getParcelableExtra("com.valnelin.app.DialogActivity.EXTRA_PENDING_INTENT_ON_CANCEL");
		
		// With an OK intent the positive button sends it; without one the button just dismisses
		// and finishes.
		if (intentIfOk != null) {
			dialog.setPositiveText(okButton).setPositiveListener(new PendingIntentSendFallbackListener(this, intentIfOk));
		} else {
			dialog.setPositiveText(okButton).setPositiveListener(new DismissAndFinishFallbackListener(this));
		}
		
		String cancelButton = i.getStringExtra("com.valnelin.app.DialogActivity.EXTRA_BUTTON_CANCEL");
		if (cancelButton == null) 
			cancelButton = getString(android.R.string.cancel);
		
		// A cancel intent gets its own sending button; with only an OK intent, Cancel dismisses
		// and finishes; with neither, the dialog has only OK.
		if (intentIfCancel != null) {
			addCancelButton(dialog, cancelButton, intentIfCancel);
		} else if (intentIfOk != null) {
			dialog.setNegativeText(cancelButton).setNegativeListener(new DismissAndFinishListener(this));
		}
	}
	
	public final void addCancelButton(final StyledDialogBuilder dialog, final CharSequence cancelButton, 
			final PendingIntent intentIfCancel) {
		dialog.setNegativeText(cancelButton).setNegativeListener(new PendingIntentSendListener(this, intentIfCancel));
	}
	
	@Override
	public void finish() {
		super.finish();
		// Zero animations make the activity close without a transition.
		overridePendingTransition(0, 0);
	}
}
