/*
 * Dialog result handler that empties the whole trash. The repository work runs in an AsyncTask
 * started through the host activity's taskHelper, so it stays off the main thread. The trash
 * adapter reloads in onPostExecute, only after emptyTrash has finished.
 */
package com.valnelin.sms.activity.core.fragment;

import android.os.AsyncTask;

import com.valnelin.app.BaseActivity;
import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.data.MessageRepository;

final class RegisterListenerCallback implements BaseDialogFragment.DialogResultListener {

    private final TrashFragment owner;

    RegisterListenerCallback(TrashFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onDialogResult(final BaseDialogFragment dialog) {
        final TrashFragment owner = this.owner;
        ((BaseActivity) dialog.getHostActivity()).taskHelper.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final MessageRepository repository = MessageRepository.ensureLockState();
                try {
                    repository.acquire().emptyTrash();
                } finally {
                    repository.release();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                owner.adapter.reload();
            }
        });
    }
}
