/*
 * Binds a MessageListFragment and a message into a Runnable through the static create factory. The
 * private constructor makes create the only entry point, and nothing runs until run is invoked.
 */
package com.valnelin.sms.activity.core.fragment;

import com.valnelin.sms.data.Message;

/**
 * When run, calls fragment.editMessage on the captured message.
 */
final class MarkReadTask implements Runnable {
    private final MessageListFragment fragment;
    private final Message message;

    private MarkReadTask(final MessageListFragment fragment, final Message message) {
        this.fragment = fragment;
        this.message = message;
    }

    public static Runnable create(final MessageListFragment fragment, final Message message) {
        return new MarkReadTask(fragment, message);
    }

    @Override
    public final void run() {
        fragment.editMessage(message);
    }
}
