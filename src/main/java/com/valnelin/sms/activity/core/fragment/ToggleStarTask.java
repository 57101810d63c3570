/*
 * Runnable whose run calls resendMessage on the captured fragment with the captured message. The
 * constructor is private, so create is the only way to build one.
 */
package com.valnelin.sms.activity.core.fragment;

import com.valnelin.sms.data.Message;

final class ToggleStarTask implements Runnable {
    private final MessageListFragment fragment;
    private final Message message;

    private ToggleStarTask(final MessageListFragment fragment, final Message message) {
        this.fragment = fragment;
        this.message = message;
    }

    public static Runnable create(final MessageListFragment fragment, final Message message) {
        return new ToggleStarTask(fragment, message);
    }

    @Override
    public final void run() {
        fragment.resendMessage(message);
    }
}
