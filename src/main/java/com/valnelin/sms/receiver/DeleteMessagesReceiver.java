/*
 * Deletes the messages whose ids arrive with the delete-messages action. A background task looks
 * them up and removes them from the app's store under the repository lock. It then broadcasts
 * event 8 for each affected thread, deletes the SMS ones from the system provider, and, if the
 * preference is set, shows an undo bar whose action hands the deleted messages to the undo
 * service. The action is echoed as a local broadcast right away, and the message notification is
 * rebuilt when the task finishes.
 */
package com.valnelin.sms.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnelin.notification.UndoBarNotification;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.sms.service.MessagesDeletedUndoService;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.thread.AsyncExecutorService;
import com.valnelin.thread.AsyncExecutorTask;
import com.valnelin.utils.PlatformCompat;

import java.util.ArrayList;
import java.util.List;

public final class DeleteMessagesReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, Intent intent) {
        if ("com.valnelin.sms.ACTION_DELETE_MESSAGES".equals(intent.getAction())) {
            // The id extra is required; the array length is read on the next line before any
            // background work starts.
            final long[] messageIds = intent.getLongArrayExtra("com.valnelin.sms.EXTRA_MESSAGE_IDS");
            // Filled by the background task, so index i holds the message for messageIds[i]; the
            // same array feeds the provider deletion, the undo intent and the plural count.
            final Message[] messages = new Message[messageIds.length];
            AsyncExecutorService.startTask(context, new AsyncExecutorTask(16) {
                @Override
                public final Object doInBackground2() {
                    Context context2 = service;
                    // acquire and release are paired in try/finally so the repository lock is
                    // released even if a lookup or the removal throws.
                    MessageRepository lockedStore = MessageRepository.ensureLockState();
                    try {
                        MessageStore store = lockedStore.acquire();
                        for (int i = 0; i < messageIds.length; i++) {
                            messages[i] = store.getMessage(messageIds[i]);
                        }
                        // All lookups finish before this single removal call, so every message
                        // object is read while its row still exists.
                        store.removeMessages(messages);
                    } finally {
                        lockedStore.release();
                    }
                    // Runs after the lock is released; one event of type 8 goes out per thread id
                    // returned for the deleted messages.
                    for (long threadId : MessageUtils.getThreadIds(messages)) {
                        MessageUtils.broadcastEvent(context2, 8, threadId);
                    }
                    // Only non-MMS messages are converted to SmsItem and passed to the system
                    // provider deletion; MMS messages take no part in that step.
                    List<SmsItem> smsItems = new ArrayList<SmsItem>();
                    for (Message message : messages) {
                        if (!message.isMms()) {
                            smsItems.add(message.asSms());
                        }
                    }
                    AndroidUpdaterService.deleteMessages(context2, smsItems.toArray(new SmsItem[smsItems.size()]));
                    if (AppPreferences.getInstance().getBooleanPreference("showUndobarOnDelete")) {
                        PendingIntent pendingIntent = PendingIntent.getService(
                                context2,
                                0,
                                MessagesDeletedUndoService.createIntent(context2, messages),
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        UndoBarNotification.UndoBarBuilder builder = new UndoBarNotification.UndoBarBuilder(context2);
                        // The undo icon depends on whether the device has a navigation bar, while
                        // the small icon is always the dark variant.
                        builder.undoIcon = PlatformCompat.getInstance().hasNavigationBar() ? R.drawable.ic_content_email_light : R.drawable.ic_content_email_dark;
                        builder.smallIcon = R.drawable.ic_content_email_dark;
                        // messages.length both selects the plural form and fills the format
                        // argument, e.g. 3 deleted messages pick the plural form with 3
                        // substituted.
                        builder.message = context2.getResources().getQuantityString(R.plurals.undo_deleted, messages.length, messages.length);
                        builder.setUndoAction(pendingIntent, false).show();
                    }
                    return null;
                }

                @Override
                public final void onFinish() {
                    // Rebuilds the message notification only after the background work, when the
                    // store already reflects the deletions.
                    new MessageNotifier(service).showMessageNotification();
                    super.onFinish();
                }
            });
            // The popups listen for this action in the app's local broadcasts.
            MessageUtils.sendLocalBroadcast(context, new Intent(intent.getAction()));
        }
    }
}
