/*
 * Runnable that captures a fragment, a message and a context, and when run shows a message dialog
 * whose text is the message's describe(context) result.
 */
package com.valnelin.sms.activity.core.fragment;

import android.content.Context;

import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.sms.data.Message;

final class CopyMessageTask implements Runnable {
    private final MessageListFragment fragment;
    private final Message message;
    private final Context context;

    private CopyMessageTask(final MessageListFragment fragment, final Message message, final Context context) {
        this.fragment = fragment;
        this.message = message;
        this.context = context;
    }

    public static Runnable create(final MessageListFragment fragment, final Message message, final Context context) {
        return new CopyMessageTask(fragment, message, context);
    }

    @Override
    public final void run() {
        // The activity is fetched from the fragment at run time, not at creation, so the dialog
        // opens on whatever activity the fragment has when the task runs.
        StyledDialogBuilder
                .messageDialog(fragment.getActivity())
                .setMessage(message.describe(context))
                .show2();
    }
}
