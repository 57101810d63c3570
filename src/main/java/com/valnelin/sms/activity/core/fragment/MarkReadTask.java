package com.valnelin.sms.activity.core.fragment;

import com.valnelin.sms.data.Message2;

/**
 * When run, calls fragment.editMessage on the captured message.
 */
final class MarkReadTask implements Runnable {
    private final MessageListFragment fragment;
    private final Message2 message;

    private MarkReadTask(final MessageListFragment fragment, final Message2 message) {
        this.fragment = fragment;
        this.message = message;
    }

    public static Runnable create(final MessageListFragment fragment, final Message2 message) {
        return new MarkReadTask(fragment, message);
    }

    @Override
    public final void run() {
        fragment.editMessage(message);
    }
}
