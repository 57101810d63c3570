/*
 * Runnable whose run calls starMessage on the captured fragment with the captured message. The
 * constructor is private, so create is the only way to build one.
 */
package com.valnelin.sms.activity.core.fragment;

import com.valnelin.sms.data.Message;

final class ResendMessageTask implements Runnable {
    private final MessageListFragment fragment;
    private final Message message;

    private ResendMessageTask(final MessageListFragment fragment, final Message message) {
        this.fragment = fragment;
        this.message = message;
    }

    public static Runnable create(final MessageListFragment fragment, final Message message) {
        return new ResendMessageTask(fragment, message);
    }

    @Override
    public final void run() {
        fragment.starMessage(message);
    }
}
