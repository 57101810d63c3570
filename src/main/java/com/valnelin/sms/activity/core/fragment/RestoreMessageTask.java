/*
 * Holds a context and a message until run, then makes a static call. No fragment instance is
 * captured, so the task does not depend on any particular MessageListFragment being alive.
 */
package com.valnelin.sms.activity.core.fragment;

import android.content.Context;

import com.valnelin.sms.data.Message;

/**
 * Runnable that passes the captured context and message to MessageListFragment.copyMessageText.
 */
final class RestoreMessageTask implements Runnable {
    private final Context context;
    private final Message message;

    private RestoreMessageTask(final Context context, final Message message) {
        this.context = context;
        this.message = message;
    }

    public static Runnable create(final Context context, final Message message) {
        return new RestoreMessageTask(context, message);
    }

    @Override
    public final void run() {
        MessageListFragment.copyMessageText(context, message);
    }
}
