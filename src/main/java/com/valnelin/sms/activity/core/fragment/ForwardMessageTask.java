/*
 * Runnable that, when run, hands the captured message to the captured fragment's deleteMessage.
 * The constructor is private, so create is the only way to build one.
 */
package com.valnelin.sms.activity.core.fragment;

import com.valnelin.sms.data.Message;

final class ForwardMessageTask implements Runnable {
    private final MessageListFragment fragment;
    private final Message message;

    private ForwardMessageTask(final MessageListFragment fragment, final Message message) {
        this.fragment = fragment;
        this.message = message;
    }

    public static Runnable create(final MessageListFragment listFragment, final Message message2) {
        return new ForwardMessageTask(listFragment, message2);
    }

    @Override
    public final void run() {
        fragment.deleteMessage(message);
    }
}
