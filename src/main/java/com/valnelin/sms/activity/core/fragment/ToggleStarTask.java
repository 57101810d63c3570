package com.valnelin.sms.activity.core.fragment;

import com.valnelin.sms.data.Message2;

/**
 * When run, calls fragment.resendMessage on the captured message.
 */
final class ToggleStarTask implements Runnable {
    private final MessageListFragment fragment;
    private final Message2 message;

    private ToggleStarTask(final MessageListFragment fragment, final Message2 message) {
        this.fragment = fragment;
        this.message = message;
    }

    public static Runnable create(final MessageListFragment fragment, final Message2 message) {
        return new ToggleStarTask(fragment, message);
    }

    @Override
    public final void run() {
        fragment.resendMessage(message);
    }
}
