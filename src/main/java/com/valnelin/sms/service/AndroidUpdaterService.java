/*
 * Mirrors changes to the local message database into the Android SMS provider. Static helpers pack
 * an action and extras into an intent and start this IntentService. onHandleIntent then runs them
 * one at a time on a worker thread, choosing the work by action and writing through SmsStore. Most
 * helpers first require isUpdaterEnabled, but addMessages and syncAll only require the app to be
 * the default SMS app. The two bulk actions read messages from MessageStore while holding the
 * MessageRepository lock, release the lock, and then insert the messages into the provider under a
 * progress notification. An abort broadcast sets a shared flag that the per-item loops check.
 */
package com.valnelin.sms.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;

import app.lazy.Seqs;

import com.valnelin.notification.ProgressNotification;
import com.valnelin.sms.CrashReporter;
import com.valnelin.sms.R;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Conversation;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageDatabase;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.data.SmsStore;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** Initially copies relevant parts of the message database to the Android message store.
 * Then keeps them in sync with the given state of {@link MessageDatabase}
 * via ACTION_UPDATER_* events
 * */
public final class AndroidUpdaterService extends IntentService {

    /**
     * Returns true only when the app is the default SMS app and the "keepAndroidMessagesUpdated"
     * preference is set; otherwise the helpers that call it start no service.
     */
    public static boolean isUpdaterEnabled(Context context) {
        if (MessageUtils.isDefaultSmsApp(context)) {
            AppPreferences appPreferences = AppPreferences.getInstance();
            return appPreferences.getBooleanPreference("keepAndroidMessagesUpdated");
        }
        return false;
    }

    /** Delete all conversations (= all messages matching any of the given addresses)
     * in the {@link SmsStore}
     */
    public static void deleteConversations(Context context, Conversation... conversations) {
        if (isUpdaterEnabled(context)) {
            Intent intent = new Intent(context, AndroidUpdaterService.class);
            intent.setAction(ACTION_UPDATER_DELETE_CONVERSATION);
            // flatMap turns each conversation into its addresses, so the intent carries one flat
            // list; for example, two conversations with two addresses each give four strings.
            intent.putStringArrayListExtra(EXTRA_ADDRESSES, Seqs.of(conversations)
                .flatMap(UpdaterFunction.toAddress()).toArrayList());
            context.startService(intent);
        }
    }

    /** Delete the given messages from the {@link SmsStore}
     */
    public static void deleteMessages(Context context, SmsItem... smss) {
        if (isUpdaterEnabled(context)) {
            Intent intent = new Intent(context, AndroidUpdaterService.class);
            intent.setAction(ACTION_UPDATER_DELETE_MESSAGES);
            ArrayList<Bundle> bundles = new ArrayList<>();
            for (SmsItem sms: smss) {
                // Each message is converted to a Bundle so the list can travel as a parcelable
                // extra; the handler rebuilds each one with Message.fromBundle.
                bundles.add(sms.toBundle());
            }
            intent.putParcelableArrayListExtra(EXTRA_MESSAGE_BUNDLE, bundles);
            context.startService(intent);
        }
    }
    /** Delete all messages from the {@link SmsStore} which
     * are in the given conversation-id and older than the given dateThreshold
     */
    public static void deleteOldMessages(Context context, long conversationId, long dateThreshold) {
        if (isUpdaterEnabled(context)) {
            Intent intent = new Intent(context, AndroidUpdaterService.class);
            intent.setAction(ACTION_UPDATER_DELETE_OLD_MESSAGES);
            intent.putExtra(EXTRA_CONVERSATION_ID, conversationId);
            intent.putExtra(EXTRA_MESSAGE_DATE, dateThreshold);
            context.startService(intent);
        }
    }

    /** Push all messages of the given conversations into {@link SmsStore}. */
    public static void createConversations(Context context, Conversation... conversations) {
        if (isUpdaterEnabled(context)) {
            Intent intent = new Intent(context, AndroidUpdaterService.class);
            intent.setAction(ACTION_UPDATER_CREATE_CONVERSATION);
            // Only row ids are sent, so the intent's size does not depend on how many messages a
            // conversation holds; the handler reads the messages itself from MessageStore.
            long[] conversaionIDs = new long[conversations.length];
            for (int i = 0; i < conversations.length; i++) {
                conversaionIDs[i] = conversations[i].rowId;
            }
            intent.putExtra(EXTRA_CONVERSATIONS_ID, conversaionIDs);
            context.startService(intent);
        }
    }

    /** Mark all unseen messages in the {@link SmsStore} of a conversation as seen/read
     * @param conversationId The conversation to mark
     */
    public static void markConversation(Context context, long conversationId) {
        if (isUpdaterEnabled(context)) {
            Intent intent = new Intent(context, AndroidUpdaterService.class);
            intent.setAction(ACTION_UPDATER_MARK_CONVERSATION);
            intent.putExtra(EXTRA_CONVERSATION_ID, conversationId); // (long)
            context.startService(intent);
        }
    }

    /**
     * Sends one message as a bundle; the handler passes it to SmsStore.updateMatching, which
     * changes an existing provider row instead of inserting a new one.
     */
    public static void updateMessage(Context context, SmsItem sms) {
        if (isUpdaterEnabled(context)) {
            Intent intent = new Intent(context, AndroidUpdaterService.class);
            intent.setAction(ACTION_UPDATER_UPDATE_MESSAGE);
            intent.putExtra(EXTRA_MESSAGE_BUNDLE, sms.toBundle());
            context.startService(intent);
        }
    }

    /** Add the given messages into {@link SmsStore} */
    public static void addMessages(Context context, boolean seenByUser, SmsItem... messages) {
        // Unlike most of the other helpers, this checks only the default-SMS-app state and not the
        // keepAndroidMessagesUpdated preference, so messages are added even when that preference
        // is off.
        if (MessageUtils.isDefaultSmsApp(context)) {
            Intent intent = new Intent(context, AndroidUpdaterService.class);
            intent.setAction(ACTION_UPDATER_ADD_MESSAGES);
            ArrayList<Bundle> bundleList = new ArrayList<Bundle>(messages.length);
            for (SmsItem sms : messages)
                bundleList.add(sms.toBundle());
            intent.putExtra(EXTRA_MESSAGE_BUNDLES, bundleList);
            intent.putExtra(EXTRA_MESSAGE_READ, seenByUser);
            context.startService(intent);
        }
    }

    /** Triggers a full synchronisation of the entire MessageDatabase to SmsStore */
    public static void syncAll(Context context) {
        if (MessageUtils.isDefaultSmsApp(context)) {
            Intent intent = new Intent(context, AndroidUpdaterService.class);
            intent.setAction(ACTION_UPDATER_SYNC_ALL);
            // With this extra set, the handler deletes every provider SMS row before writing the
            // full copy; the handler also treats a missing extra as true.
            intent.putExtra(EXTRA_DELETE_ALL, true);
            context.startService(intent);
        }
    }

    /**
     * The action and extra names are private, so other classes reach the handler through the
     * static helpers; the same name must be used when an extra is put and when it is read.
     */
    private static final String ACTION_UPDATER_PREFIX = "com.valnelin.sms.ACTION_UPDATER_";
    private static final String ACTION_UPDATER_DELETE_CONVERSATION = ACTION_UPDATER_PREFIX + "DELETE_CONVERSATION";
    private static final String ACTION_UPDATER_DELETE_MESSAGES = ACTION_UPDATER_PREFIX + "DELETE_MESSAGES";
    private static final String ACTION_UPDATER_DELETE_OLD_MESSAGES = ACTION_UPDATER_PREFIX + "DELETE_OLD_MESSAGES";
    private static final String ACTION_UPDATER_CREATE_CONVERSATION = ACTION_UPDATER_PREFIX + "CREATE_CONVERSATION";
    private static final String ACTION_UPDATER_MARK_CONVERSATION = ACTION_UPDATER_PREFIX + "MARK_CONVERSATION";
    private static final String ACTION_UPDATER_UPDATE_MESSAGE = ACTION_UPDATER_PREFIX + "UPDATE_MESSAGE";
    private static final String ACTION_UPDATER_ADD_MESSAGES = ACTION_UPDATER_PREFIX + "ADD_MESSAGES";
    private static final String ACTION_UPDATER_SYNC_ALL = ACTION_UPDATER_PREFIX + "SYNC_ALL";

    private static final String EXTRA_PREFIX = "com.valnelin.sms.EXTRA_";
    private static final String EXTRA_MESSAGE_DATE = EXTRA_PREFIX + "MESSAGE_DATE";
    private static final String EXTRA_MESSAGE_BUNDLE = EXTRA_PREFIX + "MESSAGE_BUNDLE";
    private static final String EXTRA_MESSAGE_BUNDLES = EXTRA_PREFIX + "MESSAGE_BUNDLES";
    private static final String EXTRA_MESSAGE_READ = EXTRA_PREFIX + "MESSAGE_READ";
    private static final String EXTRA_CONVERSATION_ID = EXTRA_PREFIX + "CONVERSATION_ID";
    private static final String EXTRA_CONVERSATIONS_ID = EXTRA_PREFIX + "CONVERSATIONS_ID";
    private static final String EXTRA_ADDRESSES = EXTRA_PREFIX + "ADDRESSES";
    private static final String EXTRA_DELETE_ALL = EXTRA_PREFIX + "DELETE_ALL";

    /**
     * Registered as the notification's abort action and listened for by abortReceiver; it is sent
     * as a broadcast, not delivered through onHandleIntent.
     */
    private static final String ACTION_ABORT_UPDATER = "com.valnelin.sms.ACTION_ABORT_UPDATER";

    private BroadcastReceiver abortReceiver;
    /**
     * Set by abortReceiver and reset to false at the start of each onHandleIntent, so an abort
     * stops only the intent that is running. The loops in readMessages, writeMessages,
     * deleteAddresses and deleteMessagesFromIntent check it once per item.
     */
    boolean aborted;
    /**
     * Created by showUpdaterNotification, then stopped and set to null by writeMessages, and
     * stopped again in onDestroy if it is still set. writeMessages uses it without a null check,
     * so showUpdaterNotification must run first.
     */
    private ProgressNotification notifier;

    public AndroidUpdaterService() {
        super("AndroidUpdaterService");
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        abortReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                aborted = true;
            }
        };

        // The receiver lives as long as the service instance; onDestroy unregisters it, so abort
        // broadcasts are heard only while the service exists.
        registerReceiver(abortReceiver, new IntentFilter(AndroidUpdaterService.ACTION_ABORT_UPDATER));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // Clears any abort left over from an earlier intent; without this, one abort would cancel
        // every later intent handled by the same instance.
        aborted = false;

        String action = intent.getAction();
        if (action.equals(ACTION_UPDATER_CREATE_CONVERSATION)) {
            showUpdaterNotification();
            notifier.start(18, this);

            // read all messages of given conversations
            final long[] convIds = intent.getLongArrayExtra(EXTRA_CONVERSATIONS_ID);
            final SmsStore smsStore = new SmsStore(this);
            List<SmsItem> messages;
            {
                final MessageRepository messageRepo = MessageRepository.ensureLockState();
                try {
                    MessageStore messageStore = messageRepo.acquire();
                    // One cursor is opened per conversation id while the lock is held. MergeCursor
                    // then joins them so readMessages walks them as one sequence, in the order of
                    // convIds.
                    final Cursor[] cursors = new Cursor[convIds.length];
                    for (int i = 0; i < convIds.length; i++) {
                        long convId = convIds[i];
                        cursors[i] = messageStore.queryConversationMessages(convId, 1, 0);
                    }
                    MergeCursor cursor = new MergeCursor(cursors);
                    try { // close open cursor
                        messages = readMessages(cursor);
                    } finally {
                        // Closing the MergeCursor also closes every cursor it wraps, so the
                        // per-conversation cursors need no closing of their own.
                        cursor.close();
                    }
                } finally {
                    messageRepo.release();
                }
            }

            // Runs after the repository lock has been released, so the slow provider inserts do
            // not hold the local database.
            writeMessages(smsStore, messages);
        } else if (action.equals(ACTION_UPDATER_DELETE_CONVERSATION)) {
            deleteAddresses(intent);
        } else if (action.equals(ACTION_UPDATER_DELETE_MESSAGES)) {
            deleteMessagesFromIntent(intent);
        } else if (action.equals(ACTION_UPDATER_MARK_CONVERSATION)) {
            // mark all unmarked messages in given conversation as seen/read
            SmsStore smsStore = new SmsStore(this);
            // A missing extra gives 0L, which is passed to getConversation unchanged.
            final long convId = intent.getLongExtra(EXTRA_CONVERSATION_ID, 0L);

            Conversation conversation;
            {
                final MessageRepository messageRepo = MessageRepository.ensureLockState();
                try {
                    MessageStore messageStore = messageRepo.acquire();
                    conversation = messageStore.getConversation(convId);
                } finally {
                    messageRepo.release();
                }
            }

            // Only the conversation object is needed from the local store; marking is then applied
            // in the provider for that conversation's addresses.
            smsStore.markReadForAddresses(conversation);
        } else if (action.equals(ACTION_UPDATER_UPDATE_MESSAGE)) {
            Message message = Message.fromBundle(intent.getBundleExtra(EXTRA_MESSAGE_BUNDLE));
            SmsStore smsStore = new SmsStore(this);
            // The bundle is rebuilt as a Message and converted to an SmsItem, which updateMatching
            // uses to find and change the provider row.
            smsStore.updateMatching(message.asSms());
        } else if (action.equals(ACTION_UPDATER_ADD_MESSAGES)) {
            addMessagesFromIntent(intent);
        } else if (action.equals(ACTION_UPDATER_DELETE_OLD_MESSAGES)) {
            // delete all messages of the given conversation in SmsStore older than the given date
            final long convId = intent.getLongExtra(EXTRA_CONVERSATION_ID, 0L);

            Conversation conversation;
            {
                final MessageRepository messageRepo = MessageRepository.ensureLockState();
                try {
                    MessageStore messageStore = messageRepo.acquire();
                    conversation = messageStore.getConversation(convId);
                } finally {
                    messageRepo.release();
                }
            }

            final long dateThreshold = intent.getLongExtra(EXTRA_MESSAGE_DATE, 0L);
            SmsStore smsStore = new SmsStore(this);

            // The conversation is loaded under the lock only to get its contact's addresses.
            // Deletion in the provider is keyed by those addresses and the date threshold, not by
            // the local conversation id.
            String[] addressesStrings = conversation.contact.getAddresses().toTypedArray(String.class);

            smsStore.deleteUnlockedBefore(dateThreshold, addressesStrings);
        } else if (action.equals(ACTION_UPDATER_SYNC_ALL)) {
            // copy every message to SmsStore
            showUpdaterNotification();
            notifier.start(18, this);

            final SmsStore smsStore = new SmsStore(this);
            List<SmsItem> messages;
            final MessageRepository messageRepo = MessageRepository.ensureLockState();
            try {
                final MessageStore messageStore = messageRepo.acquire();
                final Cursor cursor = messageStore.getMessagesCursor();
                try {
                    // Every local message is loaded into memory before anything in the provider is
                    // deleted, so a failed read leaves the provider as it was.
                    messages = readMessages(cursor);
                } finally {
                    cursor.close();
                }
            } finally {
                messageRepo.release();
            }

            boolean deleteAll = intent.getBooleanExtra(EXTRA_DELETE_ALL, true);
            if (deleteAll) {
                try {
                    // A null selection deletes every row under smsUri. A RuntimeException is
                    // ignored so that writing still goes ahead.
                    smsStore.resolver.delete(SmsStore.smsUri, null, null);
                } catch (RuntimeException ignored) {
                }
            }
            writeMessages(smsStore, messages);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // notifier is null after writeMessages finishes and is never created for the non-bulk
        // actions, so it is stopped here only if a bulk run did not reach its end.
        if (null != notifier) {
            notifier.stop(this);
            notifier = null;
        }

        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(abortReceiver);
    }

    /**
     * Turns each remaining cursor row into an SmsItem through MessageDatabase.readMessage. On
     * abort it returns the messages read so far. The list is sized from getCount, and the caller
     * closes the cursor.
     */
    private List<SmsItem> readMessages(Cursor cursor) {
        List<SmsItem> messages = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            if (aborted) {
                break;
            }
            SmsItem message = new SmsItem();
            MessageDatabase.readMessage(message, cursor);
            messages.add(message);
        }
        return messages;
    }

    /**
     * Inserts messages in batches of 100 through insertAll and updates the notification as
     * "n/total" for each message. For example, 250 messages are inserted as 100, 100, then the
     * remaining 50 after the loop, with progress running from 1 to 250. After an abort, batches
     * already inserted stay and the partial batch is dropped.
     */
    private void writeMessages(SmsStore smsStore, List<SmsItem> messages) {
        // A HashSet keeps each address once, so a conversation with many messages gets one
        // placeholder below.
        Collection<String> updatedAddresses = new HashSet<>();
        int progress = 1;
        notifier.maxProgress = messages.size();
        int chunkSize = 100;
        List<SmsItem> chunk = new ArrayList<>(chunkSize);
        for (SmsItem message : messages) {
            if (aborted) {
                break;
            }

            updatedAddresses.add(message.address);
            chunk.add(message);
            // A batch is written as soon as it reaches chunkSize and is then cleared for reuse, so
            // at most 100 items are held between inserts.
            if (chunk.size() >= chunkSize) {
                smsStore.insertAll(chunk.toArray(new SmsItem[chunk.size()]));
                chunk.clear();
            }

            notifier.setInfo(progress + "/" + messages.size());
            notifier.update(progress);
            progress++;
        }
        // Handles the final batch of fewer than 100 messages, which the loop never writes; it is
        // skipped after an abort.
        if (!chunk.isEmpty()) {
            if (!aborted) {
                smsStore.insertAll(chunk.toArray(new SmsItem[chunk.size()]));
            }
        }

        // The notification ends here for both finished and aborted runs; setting the field to null
        // stops onDestroy from stopping it a second time.
        notifier.stop(this);
        notifier = null;

        if (!aborted) {
            // insert and immediately delete a placeholder "... updating ..." message per updated address
            for (String address : updatedAddresses) {
                ContentValues updateValues = new ContentValues();
                updateValues.put(SmsStore.addressColumn, address);
                updateValues.put(SmsStore.bodyColumn, "... updating ...");
                updateValues.put(SmsStore.dateColumn, System.currentTimeMillis());
                updateValues.put(SmsStore.readColumn, 1);
                updateValues.put(SmsStore.seenColumn, 1);
                updateValues.put(SmsStore.threadIdColumn, 0);
                updateValues.put(SmsStore.typeColumn, SmsStore.TYPE_INBOX);
                try {
                    Uri uri = smsStore.resolver.insert(SmsStore.smsUri, updateValues);
                    if (null != uri) {
                        // The row is deleted through the URI returned by insert; a null URI means
                        // nothing was inserted, so there is nothing to delete.
                        smsStore.resolver.delete(uri, null, null);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * For each address, deletes every provider row whose address equals it. If the address has no
     * leading "+" and its normalized form differs, rows under that form are deleted too. A
     * RuntimeException is logged with a description of the URI, and the loop goes on to the next
     * address.
     */
    private void deleteAddresses(Intent intent) {
        SmsStore smsStore = new SmsStore(this);
        ArrayList<String> addresses = intent.getStringArrayListExtra(EXTRA_ADDRESSES);
        for (String address : addresses) {
            if (aborted) {
                break;
            }
            try {
                smsStore.resolver.delete(SmsStore.smsUri,
                        SmsStore.addressColumn + "=?",
                        DatabaseHelper.toStringArray(address));
                if (!address.startsWith("+")) {
                    // also delete messages stored under the normalized number
                    String correctNumber = ContactLookup.getInstance().normalizePhoneNumber(address);
                    if (!address.equals(correctNumber)) {
                        smsStore.resolver.delete(SmsStore.smsUri,
                                SmsStore.addressColumn + "=?",
                                DatabaseHelper.toStringArray(correctNumber));
                    }
                }
            } catch (RuntimeException ignored) {
                CrashReporter.log(smsStore.describeUri(SmsStore.smsUri));
            }
        }
    }

    /**
     * Each bundle is rebuilt as a Message and its SMS form is given to deleteMatching; the loop
     * stops at an abort.
     */
    private void deleteMessagesFromIntent(Intent intent) {
        ArrayList<Bundle> bundles = intent.getParcelableArrayListExtra(EXTRA_MESSAGE_BUNDLE);
        SmsStore smsStore = new SmsStore(this);
        for (Bundle bundle : bundles) {
            if (aborted) {
                break;
            }
            Message conversation = Message.fromBundle(bundle);
            smsStore.deleteMatching(conversation.asSms());
        }
    }

    /**
     * Inserts each message as a new provider row. read and seen become 1 if either the message's
     * own flag or seenByUser is set; for example, an unread message added with seenByUser=true is
     * stored with read=1 and seen=1. A failed insert is ignored, so the rest still go in. This
     * loop does not check the abort flag.
     */
    private void addMessagesFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        ArrayList<Bundle> bundleList = extras.getParcelableArrayList(EXTRA_MESSAGE_BUNDLES);
        boolean seenByUser = intent.getBooleanExtra(EXTRA_MESSAGE_READ, false);
        SmsStore smsStore = new SmsStore(this);
        for (Bundle bundle : bundleList) {
            Message message = Message.fromBundle(bundle);
            SmsItem entry = message.asSms();
            ContentValues values = new ContentValues();
            values.put(SmsStore.addressColumn, entry.address);
            values.put(SmsStore.bodyColumn, entry.body);
            values.put(SmsStore.dateColumn, entry.date);
            values.put(SmsStore.typeColumn, entry.type);
            values.put(SmsStore.readColumn, (entry.read || seenByUser) ? 1 : 0);
            values.put(SmsStore.seenColumn, (entry.seen || seenByUser) ? 1 : 0);
            values.put(SmsStore.lockedColumn, entry.locked ? 1 : 0);
            try {
                smsStore.resolver.insert(SmsStore.smsUri, values);
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Replaces notifier with a new instance whose abort action sends ACTION_ABORT_UPDATER, which
     * abortReceiver turns into the aborted flag.
     */
    private void showUpdaterNotification() {
        notifier = new ProgressNotification(this);
        notifier.setTitle(notifier.context.getString(R.string.notify_updater_title));
        notifier.setIcon(android.R.drawable.stat_notify_sync);
        notifier.setAbortAction(ACTION_ABORT_UPDATER);
    }
}
