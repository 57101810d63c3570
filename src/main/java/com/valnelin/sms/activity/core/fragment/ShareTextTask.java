/*
 * Runnable that opens the compose screen prefilled with a message's body. It gets the compose
 * intent from ActivityLauncher, puts the body in as shared text and starts the intent through the
 * fragment.
 */
package com.valnelin.sms.activity.core.fragment;

import android.content.Context;
import android.content.Intent;

import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.data.Message;

final class ShareTextTask implements Runnable {
    private final MessageListFragment fragment;
    private final Context context;
    private final Message message;

    private ShareTextTask(final MessageListFragment fragment, final Context context, final Message message) {
        this.fragment = fragment;
        this.context = context;
        this.message = message;
    }

    public static Runnable create(final MessageListFragment fragment, final Context context, final Message message) {
        return new ShareTextTask(fragment, context, message);
    }

    @Override
    public final void run() {
        Intent intent = ActivityLauncher.composeMessageIntent(context);
        // The key string is the value of Intent.EXTRA_TEXT, the standard extra that receivers read
        // as plain shared text.
        intent.putExtra("android.intent.extra.TEXT", message.body);
        fragment.startActivity(intent);
    }
}
