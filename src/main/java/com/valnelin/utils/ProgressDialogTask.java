/*
 * Runs an AsyncTask while a "please wait" progress dialog fragment is shown, adding it in
 * onPreExecute and dismissing it in onPostExecute. Subclasses supply doInBackground and keep the
 * dialog only if their overrides call these super methods.
 */
package com.valnelin.utils;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.valnelin.R;
import com.valnelin.app.ProgressDialogFragment;
import com.valnelin.app.StyledDialogBuilder;

public abstract class ProgressDialogTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final FragmentActivity activity;
    private ProgressDialogFragment dialog;

    public ProgressDialogTask(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = (ProgressDialogFragment) StyledDialogBuilder.progressDialog(activity).setMessage(activity.getString(R.string.please_wait)).dialogFragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, "com.valnelin.DIALOG_PROGRESS");
        // Committing with state loss allowed keeps the add from throwing when the activity has
        // already saved its state; the dismiss below does the same.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (dialog != null)
            dialog.dismissAllowingStateLoss();
    }
}
