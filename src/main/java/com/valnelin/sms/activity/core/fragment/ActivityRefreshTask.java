package com.valnelin.sms.activity.core.fragment;

import com.valnelin.sms.activity.core.ConversationListActivity;

/**
 * Runnable that, when run, shows the inbox unless the captured activity is finishing.
 */
final class ActivityRefreshTask implements Runnable {
    private final ConversationListActivity activity;

    private ActivityRefreshTask(final ConversationListActivity activity) {
        this.activity = activity;
    }

    /**
     * Each call returns a new task bound to the given activity.
     */
    public static Runnable create(final ConversationListActivity activity) {
        return new ActivityRefreshTask(activity);
    }

    @Override
    public final void run() {
        if (!activity.isFinishing())
            activity.showInbox();
    }
}
