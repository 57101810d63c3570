/*
 * On dialog confirmation, deletes every scheduled message in the activity's selection set inside a
 * repository background task. It then clears the selection, reloads the list and refreshes the
 * menu.
 */
package com.valnelin.sms.activity.core;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;

final class ScheduleDeleteListener implements BaseDialogFragment.DialogResultListener {

    private final ScheduledMessagesListActivity activity;

    ScheduleDeleteListener(ScheduledMessagesListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDialogResult(BaseDialogFragment source) {
        MessageRepository.execute(new MessageRepository.ObjectTask(activity) {
            public final void runInBackground(Object input) {
                final MessageStore msgStore = (MessageStore) input;
                // Each key is deleted by its rowId while iterating the shared set, which is
                // cleared only afterwards in onResult.
                for (Message.MessageKey key : activity.selectedMessages) {
                    msgStore.deleteScheduled(key.rowId);
                }

                // The null result only signals completion; onResult runs after it and does the UI
                // updates.
                postResult(null);
            }

            @Override
            public final void onResult(Object object) {
                activity.selectedMessages.clear();
                activity.adapter.reload();
                activity.supportInvalidateOptionsMenu();
            }
        });
    }
}
