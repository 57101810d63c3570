/*
 * Dialog fragment that shows a ProgressDialog configured from its arguments and keeps progress and
 * maximum across recreation. Before the dialog exists, notifyListener and setMax write into the
 * arguments, which onCreateDialog reads; afterwards both methods update the dialog directly.
 * Canceling sends a broadcast whose action is named in the arguments.
 */
package com.valnelin.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public final class ProgressDialogFragment extends BaseDialogFragment {
	public ProgressDialog progressDialog;
	public String abortBroadcast;
	private boolean cancelled;
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		progressDialog = new ProgressDialog(getHostActivity());
	
		final Bundle extras = getArguments();
		if (savedInstanceState != null) {
			// Saved values win over the arguments, which win over the defaults 0 and 100; copying
			// them back into the arguments lets the code below read one source.
			extras.putInt("StyledDialogFragment:EXTRA_PROGRESS_VALUE", savedInstanceState.getInt("StyledDialogFragment:EXTRA_PROGRESS_VALUE", extras.getInt("StyledDialogFragment:EXTRA_PROGRESS_VALUE", 0)));
			extras.putInt("StyledDialogFragment:EXTRA_PROGRESS_MAXIMUM", savedInstanceState.getInt("StyledDialogFragment:EXTRA_PROGRESS_MAXIMUM", extras.getInt("StyledDialogFragment:EXTRA_PROGRESS_MAXIMUM", 100)));
		}
		this.abortBroadcast = extras.getString("StyledDialogFragment:EXTRA_PROGRESS_ABORT_BROADCAST");
		// Indeterminate is the default and shows a spinner; max and progress are applied only in
		// horizontal mode.
		final boolean indeterminate = extras.getBoolean("StyledDialogFragment:EXTRA_PROGRESS_INDETERMINATE", true);
		if (indeterminate) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		} else {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(extras.getInt("StyledDialogFragment:EXTRA_PROGRESS_MAXIMUM", 100));
			progressDialog.setProgress(extras.getInt("StyledDialogFragment:EXTRA_PROGRESS_VALUE", 0));
		}
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.setMessage(extras.getCharSequence("StyledDialogFragment:EXTRA_MESSAGE"));
		progressDialog.setTitle(extras.getCharSequence("StyledDialogFragment:EXTRA_TITLE"));
		// Back-press canceling stays off unless the arguments enable it; touching outside never
		// cancels.
		progressDialog.setCancelable(extras.getBoolean("StyledDialogFragment:EXTRA_FRAGMENT_CANCELABLE", false));
		progressDialog.setCanceledOnTouchOutside(false);
		
		applyDialogAnimation(progressDialog);
		return progressDialog;
	}

	@Override
	public final void onStart() {
		// Reset on each start, so it reflects only a cancel since the last start.
		this.cancelled = false;
		super.onStart();
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.cancelled = true;
		super.onCancel(dialog);
		// Sent only when an abort action was supplied; the intent carries just that action.
		if (abortBroadcast != null) {
			getHostActivity().sendBroadcast(new Intent(abortBroadcast));
		}
	}
	
	public final void notifyListener(final int value) {
		if (progressDialog != null) {
			progressDialog.setProgress(value);
		} else {
			// No dialog yet: stored in the arguments, where onCreateDialog will pick it up.
			getArguments().putInt("StyledDialogFragment:EXTRA_PROGRESS_VALUE", value);
		}
	}
	
	public final void setMax(final int max) {
		if (progressDialog != null) {
			progressDialog.setMax(max);
		} else {
			getArguments().putInt("StyledDialogFragment:EXTRA_PROGRESS_MAXIMUM", max);
		}
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Reads progressDialog directly, so it relies on onCreateDialog having run.
		outState.putInt("StyledDialogFragment:EXTRA_PROGRESS_VALUE", progressDialog.getProgress());
		outState.putInt("StyledDialogFragment:EXTRA_PROGRESS_MAXIMUM", progressDialog.getMax());
		if (abortBroadcast != null) {
			outState.putString("StyledDialogFragment:EXTRA_PROGRESS_ABORT_BROADCAST", abortBroadcast);
		}
		super.onSaveInstanceState(outState);
	}

}
