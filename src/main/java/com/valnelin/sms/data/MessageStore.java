/*
 * Keeps the app's own SQLite copy of SMS and MMS messages, with conversation summaries, drafts,
 * contacts, scheduled sends and pending MMS content. Every message row carries a conversationId.
 * The Conversation table is a derived summary that updateConversation recomputes from Message and
 * Draft after each change. PhoneLookup maps normalized address keys to conversation ids so that an
 * incoming address finds its thread. Most public methods are synchronized on the store, and the
 * dirty flag makes the next listConversations call rebuild every conversation first. Writes
 * resolve the conversation id before inserting, and the affected conversation is refreshed
 * afterwards.
 */
package com.valnelin.sms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import app.common.Tasks;
import app.function.Mapper;
import app.lazy.GroupingMap;
import app.lazy.MutableList;
import app.lazy.Seq;
import app.lazy.Seqs;

import com.valnelin.list.CachedCursorList;
import com.valnelin.list.CursorList;
import com.valnelin.sms.CrashReporter;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.ContactCounter;
import com.valnelin.sms.service.AndroidUpdaterService;

import static com.valnelin.utils.DatabaseHelper.toStringArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unqualified constants such as CONVERSATION_COLUMNS, MESSAGE_COLUMNS, MMS_PART_COLUMNS, IMAGE,
 * TEXT, MMS and SMS are not declared in this class or statically imported, so they reach it
 * through the MessageSchema interface.
 */
public final class MessageStore implements MessageSchema {

    /**
     * Set by markDirty and read by listConversations, which runs rebuildConversations and then
     * clears the flag; transient only keeps it out of Java serialization.
     */
    transient boolean dirty = false;
    /**
     * Created lazily by getDbHelper, so code in this class goes through getDbHelper() rather than
     * reading the field, which can still be null.
     */
    MessageDatabase dbHelper;
    final ContactLookup addressUtil;
    private final Context context;

    MessageStore(Context context) {
        // Storing the application context rather than the one passed in keeps the store from
        // holding on to a shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
        this.addressUtil = ContactLookup.getInstance();
    }

    public final MessageDatabase getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new MessageDatabase(context);
        }
        return dbHelper;
    }

    /**
     * Only raises the flag; the costly full rebuild is deferred until listConversations next runs.
     */
    public final synchronized void markDirty() {
        dirty = true;
    }

    /**
     * Each call asks the helper for a writable database, so after closeDatabase the next call
     * opens it again.
     */
    public final synchronized SQLiteDatabase getDatabase() {
        return getDbHelper().getWritableDatabase();
    }

    private long findConversationId(String address) {
        // Addresses are compared by their ContactLookup match key, so two spellings of one number
        // that give the same key resolve to the same PhoneLookup row.
        String matchAddress = ContactLookup.toMatchKey(address);
        Cursor cursor = getDatabase().query("PhoneLookup",
                PHONE_LOOKUP_COLUMNS, "reverseAddress=?", toStringArray(matchAddress), null, null, null);
        try {
            // Column 1 of PHONE_LOOKUP_COLUMNS is read as the conversation id; -1 means no row
            // matched, and callers test for a negative result.
            return cursor.moveToNext() ? cursor.getLong(1) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces, not merges: every PhoneLookup row of the conversation is deleted first, then one
     * row is inserted per address. A duplicate address therefore gives duplicate rows, and an
     * empty iterable leaves the conversation with no lookup keys.
     */
    public final synchronized void replacePhoneLookup(long conversationId, Iterable<String> addresses) {
        SQLiteDatabase database = getDatabase();
        database.delete("PhoneLookup", "conversationId=?", toStringArray(conversationId));
        ContentValues values = new ContentValues();
        values.put("conversationId", conversationId);
        for (String address : addresses) {
            // The single ContentValues is reused: conversationId stays fixed and only
            // reverseAddress is overwritten before each insert.
            values.put("reverseAddress", ContactLookup.toMatchKey(address));
            database.insert("PhoneLookup", null, values);
        }
    }

    /**
     * Returns null when no Conversation row has this id; removeMessagesFromConversation and
     * trashMessages treat a null conversation as nothing removed.
     */
    public final synchronized Conversation getConversation(long id) {
        Cursor cursor = getDatabase().query("Conversation",
                CONVERSATION_COLUMNS, "_id=?", toStringArray(id), null, null, null);
        try {
            if (cursor.moveToNext()) {
                Conversation item = new Conversation();
                getDbHelper().readConversation(item, cursor);
                return item;
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * A pending markDirty is served here, before the query, so the list reflects the rebuilt
     * Conversation table.
     */
    public final synchronized CursorList<Conversation> listConversations(int folder) {
        if (dirty) {
            rebuildConversations();
            dirty = false;
        }
        // folder is an int, so concatenating it into the selection gives a plain numeric filter;
        // rows come newest first.
        Cursor cursor = getDatabase().query("Conversation",
                CONVERSATION_COLUMNS, "folder=" + folder, null, null, null, "date DESC");
        // Rows are turned into Conversation objects on demand through readItem, using the same
        // readConversation as getConversation.
        return new CachedCursorList(cursor) {
            @Override
            protected final Object readItem(Cursor cursor) {
                Conversation item = new Conversation();
                getDbHelper().readConversation(item, cursor);
                return item;
            }
        };
    }

    /**
     * Deletes a conversation's messages in one transaction. Bit 0x10 of folder decides whether
     * locked messages go too; without it only rows with locked=0 are removed. The result is true
     * only when the conversation still exists afterwards and updateConversation has rewritten it;
     * when the count drops to zero, the conversation is deleted and false is returned.
     */
    public final synchronized boolean deleteMessages(Conversation conversation, int folder) {
        String[] conversationQueryArgs = toStringArray(conversation.rowId);
        boolean deleted = false;
        SQLiteDatabase database = getDatabase();
        try {
            database.beginTransaction();
            // first delete mms parts
            long conversationId = conversation.rowId;

            SQLiteDatabase db = getDatabase();
            String selection;
            // Example: folder 0x10 keeps the plain selection and removes locked MMS as well;
            // folder 0 appends "AND locked= 0", so locked MMS rows and their parts survive.
            if ((folder & 0x10) != 16)
                selection = "conversationId=? AND ct_t=?" + " AND locked= 0";
            else
                selection = "conversationId=? AND ct_t=?";
            // MMS parts must be removed before their Message rows, because deleteMmsParts looks
            // parts up by message id and also removes the image files they point to.
            Cursor cursor = db.query("Message", new String[]{"_id"}, selection,
                    toStringArray(conversationId, "mms"), null, null, null);
            try {
                while (cursor.moveToNext()) {
                    deleteMmsParts(cursor.getLong(0));
                }
            }finally {
                cursor.close();
            }

            // Removes the MMS rows whose parts were just cleared, with the same selection and
            // arguments as the query above.
            db.delete("Message", selection, toStringArray(conversationId, "mms"));
            // delete sms
            int count = database.delete("Message",
                    (folder & 0x10) == 16 ? "conversationId=?" : "conversationId=? AND locked=0", conversationQueryArgs);
            // The stored messageCount is reduced by the rows this second delete removed; it is
            // compared with exactly zero just below.
            conversation.messageCount -= count;
            // At zero the PhoneLookup, Conversation and Draft rows of this id are deleted inside
            // the same transaction, and the deleted flag keeps the return expression from calling
            // updateConversation.
            if (conversation.messageCount == 0) {
                deleteConversation(database, conversation.rowId);
                deleted = true;
            }
            database.setTransactionSuccessful();
        } finally {
            // Ending the transaction before the return means updateConversation runs on committed
            // data; because of short-circuit evaluation it runs only when the conversation was not
            // deleted.
            database.endTransaction();
        }
        // refresh conversation if it was not removed
        return !deleted && updateConversation(conversation);
    }

    /**
     * Renumbers all conversations from scratch. It remembers which match keys sat in folder 1 and
     * folder 2, wipes Conversation and PhoneLookup, and gives each distinct address of a non-trash
     * message a conversation id starting at 1. It then stamps that id onto the messages and
     * recreates one Conversation row per id through updateConversation. Everything runs in one
     * transaction.
     */
    public final synchronized void rebuildConversations() {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            // Sets of match keys, not ids, because the ids are about to change; the keys let
            // folder choices survive the renumbering.
            Collection<String> inboxAddresses = new HashSet<>();
            Collection<String> spamAddresses = new HashSet<>();
            Cursor cursor = database.query("Conversation", new String[]{"address"}, "folder=1", null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    inboxAddresses.add(ContactLookup.toMatchKey(cursor.getString(0)));
                }
            } finally {
                cursor.close();
            }
            Cursor spamCursor = database.query("Conversation", new String[]{"address"}, "folder=2", null, null, null, null);
            try {
                while (spamCursor.moveToNext()) {
                    spamAddresses.add(ContactLookup.toMatchKey(spamCursor.getString(0)));
                }
            } finally {
                spamCursor.close();
            }
            // Both tables are emptied here; updateConversation refills them, since with no
            // existing row its update changes nothing and it inserts, and it fills PhoneLookup
            // through replacePhoneLookup when the contact is unset.
            database.delete("Conversation", null, null);
            database.delete("PhoneLookup", null, null);
            Map<Contact, Long> cache = new HashMap<>();
            // Insertion order is kept, so conversations are recreated in the order their first
            // address came back from the query.
            Map<Long, Conversation> conversations = new LinkedHashMap<>();
            long conversationId = 1L;
            // load all active messages
            Cursor messages = database.query("Message",
                    toStringArray("DISTINCT (address)"), "folder!=-1", null, null, null, null, null);
            try {
                while (messages.moveToNext()) {
                    // read message address
                    String address = messages.getString(0);
                    // get or create conversation id, in case the same key
                    // has been stored by multiple addresses, they all go to
                    // same conversation
                    Contact key = addressUtil.lookupByNumber(address);
                    // Addresses for which lookupByNumber yields an equal Contact share one
                    // id, handed out in the order the distinct addresses come back.
                    Long id = cache.get(key);
                    // Example: if "+15550001" and "5550001" both resolve to an equal Contact, the
                    // first gets id 1 from the counter and the second finds 1 in the cache, so the
                    // counter only advances for a new contact.
                    if (id == null) {
                        id = conversationId++;
                        cache.put(key, id);
                    }
                    // get or create conversation
                    Conversation conv = conversations.get(id);
                    if (conv == null) {
                        conv = new Conversation(id);
                        conversations.put(id, conv);
                    }

                    String normalizedAddress = ContactLookup.toMatchKey(address);
                    // Inbox membership is checked first, so an address whose key was in both sets
                    // ends up in folder 1; neither leaves the new Conversation's default folder.
                    if (inboxAddresses.contains(normalizedAddress))
                        conv.folder = 1;
                    else if (spamAddresses.contains(normalizedAddress))
                        conv.folder = 2;
                    // assign the conversation id to the messages of this address
                    ContentValues values = new ContentValues();
                    values.put("conversationId", id);
                    // The update matches the exact address text with no folder filter, so trashed
                    // messages with this address are moved to the new id too.
                    database.update("Message", values, "address=?", toStringArray(address));
                }
            }finally {
                messages.close();
            }
            // finally execute updates to conversations
            for (Conversation conversation : conversations.values())
                updateConversation(conversation);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void refreshConversation(long conversationId) {
        // A fresh Conversation carrying only the id lets updateConversation recompute every
        // summary field from the tables rather than from a stale object.
        Conversation conversation = new Conversation(conversationId);
        updateConversation(conversation);
    }

    /**
     * Recomputes one conversation's summary from its non-trash messages and its draft, then
     * upserts the row. Returns false when it deleted the conversation because it had neither
     * messages nor a draft, and true otherwise. Folder is written only on insert, so an existing
     * row keeps its folder.
     */
    private boolean updateConversation(Conversation conversation) {
        String[] conversationIdQueryArgs = toStringArray(conversation.rowId);
        String[] messageColumns = new String[]{"address", "date", "body", "type"};
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("Message",
                messageColumns, "conversationId=? AND folder!=-1", conversationIdQueryArgs, null, null, "date DESC");
        try {
            conversation.messageCount = cursor.getCount();
            if (cursor.moveToNext()) {
                String address = cursor.getString(0);
                conversation.address = addressUtil.normalizePhoneNumber(address);
                conversation.snippet = cursor.getString(2);
                conversation.date = cursor.getLong(1);
                // lastFailed is set when this newest message's type column equals 1; it later
                // becomes lastStatus 1, otherwise 2.
                conversation.lastFailed = cursor.getInt(3) == 1;
            }
        } finally {
            cursor.close();
        }
        // state is rebuilt from zero: bit 2 for any type 5 message and bit 1 for a draft, so bits
        // from an earlier call do not linger.
        conversation.state = 0;
        // With no messages these three queries are skipped, so unreadCount and hasAttachments keep
        // whatever the object already held.
        if (conversation.messageCount > 0) {
            String[] conversationCountColumns = new String[]{"COUNT (*)"};
            Cursor unreadCursor = db.query("Message",
                    conversationCountColumns, "conversationId=? AND read=0 AND folder!=-1", conversationIdQueryArgs, null, null, null);
            try {
                if (unreadCursor.moveToNext()) {
                    conversation.unreadCount = unreadCursor.getInt(0);
                }
            } finally {
                unreadCursor.close();
            }
            Cursor failedCursor = db.query("Message",
                    conversationCountColumns, "conversationId=? AND type=5 AND folder!=-1", conversationIdQueryArgs, null, null, null);
            try {
                if (failedCursor.moveToNext() && failedCursor.getInt(0) > 0) {
                    // Type 5 is the same value listFailedMessages selects; one such message in the
                    // conversation is enough to set bit 2.
                    conversation.state |= 2;
                }
            } finally {
                failedCursor.close();
            }
            Cursor mmsCursor = db.query("Message",
                    conversationCountColumns, "conversationId=? AND ct_t=? AND folder!=-1", toStringArray(conversation.rowId, "mms"), null, null, null);
            try {
                conversation.hasAttachments = mmsCursor.moveToNext() && mmsCursor.getInt(0) > 0;
            } finally {
                mmsCursor.close();
            }
        }
        Cursor draftCursor = db.query("Draft",
                DRAFT_COLUMNS, "conversationId=?", conversationIdQueryArgs, null, null, null);
        try {
            // A draft overrides snippet and date from the newest message, but only supplies the
            // address when no message gave one.
            if (draftCursor.moveToNext()) {
                conversation.state |= 1;
                conversation.snippet = draftCursor.getString(draftCursor.getColumnIndex("body"));
                conversation.date = draftCursor.getLong(draftCursor.getColumnIndex("date"));
                if (conversation.address == null) {
                    conversation.address = draftCursor.getString(draftCursor.getColumnIndex("address"));
                }
            }
        } finally {
            draftCursor.close();
        }
        String[] args = toStringArray(conversation.rowId);
        db = getDatabase();
        // No messages and no draft: remove the conversation.
        if (conversation.messageCount == 0 && (conversation.state & 1) == 0) {
            deleteConversation(db, conversation.rowId);
            return false;
        }
        // Otherwise update the conversation.
        ContentValues values = new ContentValues();
        values.put("_id", conversation.rowId);
        values.put("address", conversation.address);
        values.put("snippet", conversation.snippet);
        values.put("date", conversation.date);
        // Contact resolution and the PhoneLookup rewrite happen only when the object has no
        // contact yet, which is where rebuildConversations and refreshConversation leave it.
        if (conversation.contact == null) {
            conversation.contact = addressUtil.lookupByNumber(conversation.address);
            replacePhoneLookup(conversation.rowId, conversation.contact.getAddresses());
        }
        values.put("message_count", conversation.messageCount);
        values.put("unread_count", conversation.unreadCount);
        values.put("state", conversation.state);
        values.put("attachments", conversation.hasAttachments ? 1 : 0);
        values.put("lastStatus", conversation.lastFailed ? 1 : 2);
        // Update first and insert only when no row changed; folder is added to values after the
        // update, so an update never moves a conversation between folders.
        if (db.update("Conversation", values, "_id=?", args) == 0) {
            values.put("folder", conversation.folder);
            db.insert("Conversation", null, values);
        }
        return true;
    }

    /**
     * Removes every row tied to the id across PhoneLookup, Conversation and Draft; it runs on the
     * handle the caller passes in, so it joins that caller's transaction.
     */
    private static void deleteConversation(SQLiteDatabase db, long id) {
        String[] args = toStringArray(id);
        db.delete("PhoneLookup", "conversationId=?", args);
        db.delete("Conversation", "_id=?", args);
        db.delete("Draft", "conversationId=?", args);
    }

    /**
     * Only the Conversation row changes; messages keep their own folder column, which elsewhere
     * holds -1 for trash and 0 otherwise.
     */
    public final synchronized void setConversationFolder(long id, int folder) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("folder", folder);
        db.update("Conversation", values, "_id=" + id, null);
    }

    public final synchronized Cursor getMessagesCursor() {
        // Columns are aliased so callers can read them by plain names despite the join; only SMS
        // outside folder-1 conversations and outside trash are returned, in _id order.
        return getDatabase().query("Message INNER JOIN Conversation ON Message.conversationId=Conversation._id",
                new String[]{"Message._id AS _id", "Message.conversationId AS conversationId",
                        "Message.address AS address", "Message.date AS date", "Message.body AS body",
                        "Message.type AS type", "Message.read AS read", "Message.seen AS seen",
                        "Message.locked AS locked", "Message.ct_t AS ct_t",
                        "Message.flags AS flags", "Message.delivered AS delivered", "Conversation.folder AS folder"},
                "ct_t='sms' AND Conversation.folder<>1 AND Message.folder!=-1", null, null, null, "_id");
    }

    /**
     * Returns null when no row has this id, otherwise a fully read message including its MMS
     * details.
     */
    public final synchronized Message getMessage(long id) {
        Cursor cursor = getDatabase().query("Message",
                MESSAGE_COLUMNS, "_id=?", toStringArray(id), null, null, null);
        try {
            if (cursor.moveToNext()) {
                return readMessage(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    public final synchronized CursorList<SmsItem> listFailedMessages() {
        // SMS rows with type 5, oldest first; each item is converted with asSms, which matches the
        // SmsItem that readMessage builds for non-MMS rows.
        Cursor cursor = getDatabase().query("Message",
                MESSAGE_COLUMNS, "type=? AND ct_t=?", toStringArray(5, "sms"), null, null, "date ASC");
        return new CachedCursorList(cursor) {
            @Override
            protected final Object readItem(Cursor cursor) {
                return readMessage(cursor).asSms();
            }
        };
    }

    private synchronized Cursor queryTrash() {
        // Trash is every message whose folder is -1, the value trashMessages writes; newest first.
        return getDatabase().query("Message",
                MESSAGE_COLUMNS, "folder=?", toStringArray(-1), null, null, "date DESC");
    }

    public final synchronized CursorList<Message> listTrash() {
        Cursor cursor = queryTrash();
        return new CachedCursorList(cursor) {
            @Override
            protected final Object readItem(Cursor cursor) {
                return readMessage(cursor);
            }
        };
    }

    /**
     * Bits of folder shape the filter: without bit 4 MMS rows are left out, and with bit 8 only
     * messages with flag bit 1 remain. sort 1 orders by _id, any other value by date. Example:
     * folder 12 keeps MMS and keeps only flagged messages.
     */
    public final synchronized Cursor queryConversationMessages(long conversationId, int sort, int folder) {
        SQLiteDatabase db = getDatabase();
        String selection = "conversationId=? AND folder!=-1";
        if ((folder & 4) != 4) {
            selection += " AND ct_t <> 'mms'";
        }
        if ((folder & 8) == 8) {
            selection += " AND (flags&1)==1";
        }
        String sortOrder = sort != 1 ? "date ASC" : "_id ASC";
        return db.query("Message",
                MESSAGE_COLUMNS, selection, toStringArray(conversationId), null, null, sortOrder);
    }

    public final synchronized CursorList<Message> listConversationMessages(long conversationId, int sort, int folder) {
        Cursor cursor = queryConversationMessages(conversationId, sort, folder);
        return new CachedCursorList(cursor, 100) {
            @Override
            protected final Object readItem(Cursor cursor) {
                return readMessage(cursor);
            }
        };
    }

    /**
     * The ct_t column picks the concrete class before MessageDatabase fills the common fields. For
     * MMS it then scans the part rows and hands setDetails the first text part, the first part
     * that passes the image test, and the total number of parts.
     */
    final Message readMessage(Cursor c) {
        Message message;
        if ("mms".equals(c.getString(c.getColumnIndex("ct_t")))) {
            message = new MmsMessage();
        } else {
            message = new SmsItem();
        }
        MessageDatabase.readMessage(message, c);
        if (message.isMms()) {
            MmsMessage mms = message.asMms();
            String[] columns = new String[]{"_id", "ct", "data"};
            SQLiteDatabase db = getDatabase();
            Cursor cursor = db.query("MMSPart",
                    columns, "messageId = ?", toStringArray(mms.rowId), null, null, null);
            // The count is taken before scanning, so it is the full number of parts even when the
            // loop stops early.
            int count = cursor.getCount();
            String text = null;
            Attachment attachment = null;
            try {
                // stop once both a text and an image part have been found
                while (cursor.moveToNext()) {
                    String contentType = cursor.getString(1);
                    if ("text".equals(contentType) && text == null) {
                        text = cursor.getString(2);
                    } else if ("image".endsWith(contentType) && attachment == null) {
                        attachment = Attachment.fromPath(cursor.getString(2));
                    }
                    // Once a text and an attachment are both found, further parts cannot change
                    // the result, so the scan ends.
                    if (text != null && attachment != null) {
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
            mms.setDetails(text, attachment, count);
        }
        return message;
    }

    /**
     * Returns null when the conversation has no draft; only the first row is read.
     */
    public final synchronized String getDraftBody(long id) {
        String[] columns = new String[]{"body"};
        Cursor cursor = getDatabase().query("Draft",
                columns, "conversationId=?", toStringArray(id), null, null, null);
        try {
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    public final synchronized boolean deleteDraft(long id) {
        // Refreshing after a real delete lets the snippet fall back to the newest message, or
        // removes the conversation when the draft was the only thing keeping it.
        boolean deleted = getDatabase().delete("Draft", "conversationId=?", toStringArray(id)) > 0;
        if (deleted) {
            refreshConversation(id);
        }
        return deleted;
    }

    /**
     * Upsert keyed by conversationId, stamped with the current time. The refresh afterwards
     * creates or updates the Conversation row, and the draft alone is enough to keep it.
     */
    public final synchronized void saveDraft(long conversationId, String body, String address) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("conversationId", conversationId);
        values.put("date", System.currentTimeMillis());
        values.put("body", body);
        values.put("address", address);
        int updated = db.update("Draft", values, "conversationId=?", toStringArray(conversationId));
        if (updated == 0) {
            db.insert("Draft", null, values);
        }
        refreshConversation(conversationId);
    }

    /**
     * 96 is 0x20 | 0x40, so both read and seen are set. The returned count adds both updates, and
     * a message that was unread and unseen counts twice, but it is only compared with zero.
     */
    public final synchronized boolean markConversationRead(long conversationId) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            int count = applyReadFlags(database, 96, " AND conversationId=" + conversationId);
            if (count > 0) {
                refreshConversation(conversationId);
            }
            database.setTransactionSuccessful();
            return count > 0;
        } finally {
            database.endTransaction();
        }
    }

    public final synchronized boolean markFolderRead(int folder) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            // Folder marking passes 64 per conversation, so only the seen flag is set and read
            // stays as it was.
            int marked = markFolder(database, folder);
            // markFolder has already refreshed each conversation it touched.
            database.setTransactionSuccessful();
            return marked > 0;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Walks the conversations of one folder and marks each one's messages seen; a conversation is
     * refreshed only when its update changed rows, and the changed rows are summed.
     */
    private int markFolder(SQLiteDatabase database, int folder) {
        int marked = 0;
        Cursor cursor = database.query("Conversation", new String[]{"_id"}, "folder=" + folder, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                int count = applyReadFlags(database, 64, " AND conversationId=" + id);
                if (count > 0) {
                    refreshConversation(id);
                }
                marked += count;
            }
        } finally {
            cursor.close();
        }
        return marked;
    }

    // flag 0x20 marks messages read, flag 0x40 marks them seen
    private static int applyReadFlags(SQLiteDatabase database, int flags, String filter) {
        // filter is appended to the WHERE clause as is, so callers pass a leading " AND ..."
        // clause.
        int count = 0;
        ContentValues values = new ContentValues();
        if ((flags & 0x20) == 32) {
            values.put("read", 1);
            count += database.update("Message", values, "folder!=-1 AND read=0" + filter, null);
        }
        // Clearing between the two updates makes the seen update set only seen, not read as well.
        values.clear();
        if ((flags & 0x40) == 64) {
            values.put("seen", 1);
            count += database.update("Message", values, "folder!=-1 AND seen=0" + filter, null);
        }
        return count;
    }

    /**
     * The object's flags change before the database update, so they stay true even when no row
     * matched and false is returned.
     */
    public final synchronized boolean markMessageRead(Message message) {
        message.seen = true;
        message.read = true;
        SQLiteDatabase database = getDatabase();
        ContentValues values = new ContentValues();
        values.put("read", 1);
        values.put("seen", 1);
        if (database.update("Message", values, "_id=?", toStringArray(message.rowId)) > 0) {
            refreshConversation(message.conversationId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Restored messages always go to folder 0. Each touched conversation is collected in a set and
     * refreshed once, after all updates, inside the transaction.
     */
    public final synchronized void restoreMessages(Message... messages) {
        SQLiteDatabase database = getDatabase();
        try {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("folder", 0);
            Collection<Long> refreshedConversations = new HashSet<>();
            for (Message message : messages) {
                database.update("Message", values, "_id=?", toStringArray(message.rowId));
                refreshedConversations.add(message.conversationId);
            }
            for (long cv : refreshedConversations) {
                refreshConversation(cv);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Soft delete: the messages move to folder -1 and the conversation's count is reduced by the
     * array length, whatever each update matched. Returns true for any non-empty array with a
     * non-null conversation.
     */
    private synchronized boolean trashMessages(Conversation conversation, Message... messages) {
        if (conversation == null) {
            return false;
        }
        int count = 0;
        SQLiteDatabase database = getDatabase();
        try {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("folder", -1);
            for (Message message : messages) {
                database.update("Message",
                        values, "_id=?", toStringArray(message.rowId));
            }
            conversation.messageCount -= messages.length;
            count += messages.length;
            // Same survival rule as updateConversation: a conversation is kept while it has
            // messages or a draft, signalled by state bit 1.
            if (conversation.messageCount == 0 && (conversation.state & 1) == 0) {
                deleteConversation(database, conversation.rowId);
            } else {
                updateConversation(conversation);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count > 0;
    }

    public final synchronized boolean removeMessages(Message... messages) {
        // Groups the messages by conversation so each conversation's row is loaded and
        // recalculated once.
        GroupingMap groups = Seqs.of(messages).groupBy(new Mapper() {
            @Override
            public final Object apply(Object o) {
                return ((Message) o).conversationId;
            }
        });

        boolean removed = false;
        for (Long conversationId : (Seq<Long>) groups.keys()) {
            // The non-short-circuit | makes every group run even after an earlier one has returned
            // true.
            removed = removeConversationMessages(conversationId, (Message[]) groups.get(conversationId).toTypedArray(Message.class)) | removed;
        }
        return removed;
    }

    public final synchronized boolean removeConversationMessages(long conversationId, Message... messages) {
        Conversation conversation = getConversation(conversationId);
        return removeMessagesFromConversation(conversation, messages);
    }

    public final synchronized boolean removeMessagesFromConversation(Conversation conversation, Message... messages) {
        // With the trashEnabled preference on, removal becomes a move to trash and the hard-delete
        // path below does not run.
        if (AppPreferences.getInstance().getBooleanPreference("trashEnabled")) {
            return trashMessages(conversation, messages);
        }
        if (conversation == null)
            return false;
        int count = 0;
        SQLiteDatabase database = getDatabase();
        try {
            database.beginTransaction();
            for (Message message : messages) {
                // count comes from rows actually deleted, so ids already gone do not make the
                // result true, while messageCount below is still reduced by the full array length.
                count += database.delete("Message", "_id=?", toStringArray(message.rowId));
                // delete parts also
                if (message.isMms()) {
                    deleteMmsParts(message.rowId);
                }
            }
            conversation.messageCount -= messages.length;
            if (conversation.messageCount == 0 && (conversation.state & 1) == 0) {
                deleteConversation(database, conversation.rowId);
            } else {
                updateConversation(conversation);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count > 0;
    }

    /**
     * Deletes trashed messages older than the cutoff, removing MMS parts and their image files
     * first. Example: days 30 gives now minus 30 × 86,400,000 ms; days is multiplied by a long
     * constant, so the product is computed in long.
     */
    public final synchronized boolean purgeTrashOlderThan(int days) {
        int count = 0;
        SQLiteDatabase database = getDatabase();
        try {
            long oldestDate = System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS;
            database.beginTransaction();
            String select = "_id";
            String[] columns = toStringArray(select);
            Cursor cursor = database.query("Message",
                    columns, "ct_t=? AND folder=? AND date<?", toStringArray("mms", -1, oldestDate), null, null, null);
            try {
                while (cursor.moveToNext()) {
                    deleteMmsParts(cursor.getLong(0));
                }
            }finally {
                cursor.close();
            }
            // This delete covers SMS and MMS rows alike; only the parts needed the separate pass
            // above.
            count += database.delete("Message",
                    "folder=? AND date<?", toStringArray(-1, oldestDate));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count > 0;
    }

    public final synchronized boolean emptyTrash() {
        // With 0 days the cutoff is the current time, so every trashed message dated before now is
        // removed.
        return purgeTrashOlderThan(0);
    }

    /**
     * Removes one message and its MMS parts without touching the conversation summary.
     */
    public final synchronized void deleteMessage(Message message) {
        SQLiteDatabase database = getDatabase();
        try {
            database.beginTransaction();
            // delete parts also
            if (message.isMms()) {
                deleteMmsParts(message.rowId);
            }
            database.delete("Message", "_id=?", toStringArray(message.rowId));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Builds a read-only list of attachments from part rows, pairing parts by slot: each image
     * fills the first entry whose hasContent() is false, and each other part fills the first entry
     * with no text. A new entry is added only when no such slot is free.
     */
    public final synchronized List<Attachment> getMmsParts(long id) {
        SQLiteDatabase db = getDatabase();
        List<Attachment> list = new ArrayList<>();
        String[] mmsPartColumns = MMS_PART_COLUMNS;
        Cursor cursor = db.query("MMSPart",
                mmsPartColumns, "messageId=?", toStringArray(id), null, null, null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(2);
                String contentType = cursor.getString(3);
                String data = cursor.getString(4);
                // Columns 2, 3 and 4 of MMS_PART_COLUMNS are read as name, content type and data.
                if ("image".equals(contentType)) {
                    // fill the first attachment that has no image yet
                    Attachment attachment = null;
                    for (Attachment part : list) {
                        if (!part.hasContent()) {
                            attachment = part;
                            break;
                        }
                    }
                    if (attachment == null) {
                        attachment = new Attachment();
                        list.add(attachment);
                    }
                    // The image path replaces any earlier one, and thumbnail and image are reset
                    // so nothing cached from a previous path stays attached.
                    attachment.path = data;
                    attachment.thumbnail = null;
                    attachment.image = null;
                    attachment.name = name;
                } else {
                    // fill the first attachment that has no text yet
                    Attachment attachment = null;
                    for (Attachment part : list) {
                        if (part.text == null) {
                            attachment = part;
                            break;
                        }
                    }
                    if (attachment == null) {
                        attachment = new Attachment();
                        list.add(attachment);
                    }
                    attachment.text = data;
                    attachment.name = name;
                }
            }
        }finally {
            cursor.close();
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Image parts keep a file path in data, so those files are deleted from disk before all part
     * rows of the message are removed; text parts only need their rows dropped.
     */
    private void deleteMmsParts(long messageId) {
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.query("MMSPart", new String[]{"data"},
                "messageId=? AND ct=?", toStringArray(messageId, "image"),
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(0);
                File file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        } finally {
            cursor.close();
        }
        database.delete("MMSPart", "messageId=?", toStringArray(messageId));
    }

    /**
     * Writing first gives the message its rowId and conversationId, which applyRetention needs.
     */
    public final synchronized void saveSms(SmsItem message, int flags) {
        writeMessage(message);
        applyRetention(message, flags);
    }

    // 0x100: trim old messages, 0x80: refresh conversation, 0x200: move a spam conversation back
    private void applyRetention(Message message, int flags) {
        // Example: with limit 3 and five SMS dated 50, 40, 30, 20 and 10, move(3) from before the
        // first row lands on the third, date 30, so unlocked non-trash SMS dated before 30 (20 and
        // 10) are deleted.
        if ((flags & 0x100) == 256) {
            long conversationId = message.conversationId;
            AppPreferences pref = AppPreferences.getInstance();
            if (pref.getBooleanPreference("deleteOldMessages")) {
                int limit = pref.getIntPreference("deleteOldMessagesLimit");
                String[] columns = new String[]{"date"};
                SQLiteDatabase db = getDatabase();
                Cursor cursor = db.query("Message",
                        columns, "conversationId=? AND ct_t=? AND folder!=-1", toStringArray(conversationId, "sms"), null, null, "date DESC");
                try {
                    if (cursor.getCount() > limit && cursor.move(limit)) {
                        long date = cursor.getLong(0);
                        db.delete("Message", "conversationId=? AND date<? AND locked=0 AND ct_t=? AND folder!=-1",
                                toStringArray(conversationId, date, "sms"));
                        // The same conversation and cutoff date are also passed to
                        // AndroidUpdaterService.deleteOldMessages.
                        AndroidUpdaterService.deleteOldMessages(context, conversationId, date);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if ((flags & 0x80) == 128) {
            refreshConversation(message.conversationId);
        }
        if ((flags & 0x200) == 512) {
            // Only a conversation currently in folder 2 is moved to folder 0; any other folder is
            // left alone.
            if (isSpamThread(message.conversationId)) {
                setConversationFolder(message.conversationId, 0);
            }
        }
    }

    public final synchronized void markDelivered(long id) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("delivered", true);
        db.update("Message", values, "_id=?", toStringArray(id));
    }

    /**
     * Part rows are replaced only when attachments are given; with none, the existing parts stay.
     * Each part stores a file path when hasContent() is true and its text otherwise, and its ct is
     * IMAGE or TEXT to match.
     */
    public final synchronized void saveMms(MmsMessage message, int flags, Attachment... attachments) {
        SQLiteDatabase database = getDatabase();
        writeMessage(message);
        if (attachments.length > 0) {
            database.delete("MMSPart", "messageId=?", toStringArray(message.rowId));
            ContentValues parts = new ContentValues();
            for (Attachment part : attachments) {
                parts.put("messageId", message.rowId);
                parts.put("name", part.contentType());
                parts.put("ct", part.hasContent() ? IMAGE : TEXT);
                String data = part.hasContent() ? part.file().getAbsolutePath() : part.text;
                parts.put("data", data);
                database.insert("MMSPart", null, parts);
            }
        }
        applyRetention(message, flags);
    }

    /**
     * Upsert keyed by rowId: a positive id updates the row, otherwise the insert's new id is
     * written back into the message. A negative conversationId is first resolved or allocated, but
     * no Conversation row is made here.
     */
    private void writeMessage(Message message) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        if (message.conversationId < 0) {
            // try find existing conversation
            message.conversationId = findOrCreateConversation(message.address, 1);
        }
        values.put("conversationId", message.conversationId);
        values.put("address", message.address);
        values.put("body", message.body);
        values.put("date", message.date);
        values.put("type", message.type);
        values.put("read", message.read ? 1 : 0);
        values.put("seen", message.seen ? 1 : 0);
        values.put("locked", message.locked ? 1 : 0);
        values.put("flags", message.flags);
        values.put("delivered", message.delivered ? 1 : 0);
        values.put("ct_t", message.isMms() ? MMS : SMS);
        // The deleted flag maps onto the trash folder -1; other messages are stored in folder 0.
        values.put("folder", message.deleted ? -1 : 0);
        // Only SMS carry a count value; MMS rows store 0, which keeps them out of the sums in
        // countMessagesByConversation and sumSentCount.
        values.put("count", message.isMms() ? 0 : message.asSms().count);
        if (message.rowId > 0) {
            db.update("Message", values, "_id=?", toStringArray(message.rowId));
        } else {
            message.rowId = db.insert("Message", null, values);
        }
    }

    /**
     * Resolves an address to a conversation id: first through PhoneLookup match keys, then through
     * any message stored with exactly this address. A new id, one above the highest conversationId
     * in Message and Conversation, is allocated only when bit 1 of mode is set; otherwise -1 means
     * not found. No Conversation row is created here.
     */
    public final synchronized long findOrCreateConversation(String address, int mode) {
        // PhoneLookup is tried first because it matches by normalized key; the Message fallback
        // only matches the exact address text.
        long conversationId = findConversationId(address);
        SQLiteDatabase db = getDatabase();
        if (conversationId < 0) {
            // fallback to message table
            Cursor cursor = db.query("Message",
                    MESSAGE_COLUMNS, "address=?", toStringArray(address), null, null, null);
            try {
                if (cursor.moveToNext()) {
                    conversationId = cursor.getLong(cursor.getColumnIndex("conversationId"));
                }
            }finally {
                cursor.close();
            }
        }
        // Example: with mode 1, a highest Message conversationId of 7 and a highest Conversation
        // _id of 9, the new id is 10.
        if (conversationId < 0 && (mode & 1) == 1) {
            // generate new conversation id
            conversationId = 1L;
            String[] columns = new String[]{"MAX(conversationId)"};
            Cursor cursor = db.query("Message",
                    columns, null, null, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    conversationId = cursor.getLong(0) + 1;
                }
            } finally {
                cursor.close();
            }
            // a conversation holding only a draft has no messages yet
            cursor = db.query("Conversation", new String[]{"MAX(_id)"}, null, null, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    conversationId = Math.max(conversationId, cursor.getLong(0) + 1);
                }
            } finally {
                cursor.close();
            }
        }
        return conversationId;
    }

    /**
     * Oldest first. Messages whose contact is blocked are dropped, so getFirstUnseen returns the
     * oldest unseen message of a contact that is not blocked.
     */
    public final synchronized Seq<Message> listUnseenMessages() {
        // Every unseen non-trash message is read and checked with lookupByNumber, so cost grows
        // with the unseen count and MMS parts are loaded too.
        SQLiteDatabase database = getDatabase();
        MutableList<Message> list = new MutableList<>();
        Cursor cursor = database.query("Message",
                MESSAGE_COLUMNS, "seen=0 AND folder!=-1", null, null, null, "date");
        try {
            while (cursor.moveToNext()) {
                Message message = readMessage(cursor);
                Contact c = addressUtil.lookupByNumber(message.address);
                if (!c.blocked) {
                    list.add(message);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public final synchronized Message getFirstUnseen() {
        return listUnseenMessages().first();
    }

    /**
     * Matches the search text anywhere in the body, and in the address as well when fullSearch is
     * set. Messages of folder-1 conversations are left out and results come newest first.
     */
    public final synchronized CursorList<Message> searchMessages(String search, boolean fullSearch) {
        SQLiteDatabase database = getDatabase();
        String selection;
        String[] args;
        if (fullSearch) {
            selection = "(Message.body LIKE ? OR Message.address LIKE ?) AND " + "Conversation.folder <> 1";
            args = toStringArray("%" + search + "%", "%" + search + "%");
        } else {
            selection = "Message.body LIKE ? AND " + "Conversation.folder <> 1";
            args = toStringArray("%" + search + "%");
        }
        // Each column gets the Message. prefix because the joined Conversation table also has
        // columns such as _id, address and date.
        String[] columns = new String[MESSAGE_COLUMNS.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = "Message." + MESSAGE_COLUMNS[i];
        }

        Cursor cursor = database.query("Message INNER JOIN Conversation ON Message.conversationId = Conversation._id",
                columns, selection, args, null, null, "Message.date DESC");
        // The plain CursorList is used here, and every item is built as an SmsItem with only id,
        // conversation, address, type, date, read and body filled.
        return new CursorList(cursor) {
            @Override
            protected final Object readItem(Cursor cursor) {
                Message message = new SmsItem();
                message.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                message.conversationId = cursor.getLong(cursor.getColumnIndex("conversationId"));
                message.address = cursor.getString(cursor.getColumnIndex("address"));
                message.type = cursor.getInt(cursor.getColumnIndex("type"));
                message.date = cursor.getLong(cursor.getColumnIndex("date"));
                message.read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
                message.setBody(cursor.getString(cursor.getColumnIndex("body")));
                return message;
            }
        };
    }

    public final synchronized void resetHelper() {
        getDbHelper().clearAll();
    }

    /**
     * True only when the conversation's row exists and its folder is 1.
     */
    public final synchronized boolean isHidden(long conversationId) {
        return isInFolder(conversationId, 1);
    }

    private synchronized boolean isSpamThread(long conversationId) {
        return isInFolder(conversationId, 2);
    }

    /**
     * A missing Conversation row gives false, the same as a row in another folder.
     */
    private synchronized boolean isInFolder(long conversationId, int folder) {
        boolean hidden = false;
        Cursor cursor = getDatabase().query("Conversation", new String[]{"folder"}, "_id=?", toStringArray(conversationId), null, null, null);
        try {
            if (cursor.moveToNext()) {
                long testFolder = cursor.getLong(0);
                if (testFolder == folder) {
                    hidden = true;
                }
            }
        }finally {
            cursor.close();
        }
        return hidden;
    }

    /**
     * Collects the ids of folder-1 conversations so countMessagesByConversation can skip them with
     * a set lookup instead of a query per row.
     */
    private synchronized Set<Long> listHiddenConversationIds() {
        Set<Long> result = new HashSet<>();
        Cursor cursor = getDatabase().query("Conversation", new String[]{"_id"}, "folder=1", null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getLong(0));
            }
        }finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Fills the contact's hidden and blocked flags. hidden comes from the folder of the
     * conversation found for its address, and blocked from column 2 of its Contact row, found by
     * id when saved and by display_name equal to the address otherwise. A flag with no matching
     * row is left unchanged.
     */
    public final synchronized void loadContactState(Contact conversation) {
        SQLiteDatabase db = getDatabase();
        Cursor conversationCursor;
        Cursor cursor;
        String address = conversation.address;
        long conversationId = findConversationId(address);
        conversationCursor = db.query("Conversation",
                new String[]{"folder"}, "_id=?", toStringArray(conversationId), null, null, null);
        if (conversation.isSaved()) {
            cursor = db.query("Contact",
                    CONTACT_COLUMNS, "_id=?", toStringArray(conversation.id), null, null, null);
        } else {
            cursor = db.query("Contact",
                    CONTACT_COLUMNS, "display_name=?", toStringArray(address), null, null, null);
        }
        try {
            if (conversationCursor.moveToNext()) {
                conversation.hidden = conversationCursor.getInt(0) == 1;
            }
            if (cursor.moveToNext()) {
                conversation.blocked = cursor.getInt(2) == 1;
            }
        }finally {
            cursor.close();
            conversationCursor.close();
        }
    }

    public final synchronized boolean isInitialized() {
        MessageDatabase db = getDbHelper();
        // The static flag caches a positive result: once hasNothingToImport has returned true, the
        // assignment keeps later calls from asking again.
        return MessageDatabase.initialized || (MessageDatabase.initialized = db.hasNothingToImport());
    }

    public final synchronized void saveContact(Contact c) {
        boolean contactSaved;
        String[] args = toStringArray(c.id);
        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("_id", c.id);
            values.put("display_name", c.title);
            values.put("blocked", c.blocked ? 1 : 0);
            if (c.isSaved()) {
                // contactSaved is true when the update changed no row, and that is the case that
                // falls through to an insert.
                contactSaved = db.update("Contact", values, "_id = ?", args) == 0;
            } else {
                // The contact's addresses become the selection arguments for the single
                // display_name placeholder.
                contactSaved = db.update("Contact", values, "display_name=?",
                        c.getAddresses().toTypedArray(String.class)) == 0;

            }
            if (contactSaved) {
                db.insert("Contact", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Scheduled sends in date order, oldest first; the columns are read by position as id,
     * address, body and date.
     */
    public final synchronized CursorList<Message.MessageKey> listScheduled() {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("Schedule", SCHEDULE_COLUMNS, null, null, null, null, "date ASC");
        return new CachedCursorList(cursor) {
            @Override
            protected final Object readItem(Cursor cursor) {
                Message.MessageKey schedule = new Message.MessageKey();
                schedule.rowId = cursor.getLong(0);
                schedule.address = cursor.getString(1);
                schedule.body = cursor.getString(2);
                schedule.date = cursor.getLong(3);
                return schedule;
            }
        };
    }

    /**
     * Returns the earliest scheduled message, or null when the table is empty.
     */
    public final synchronized Message.MessageKey getNextScheduled() {
        SQLiteDatabase db = getDatabase();
        Message.MessageKey next = null;
        Cursor cursor = db.query("Schedule",
                SCHEDULE_COLUMNS, null, null, null, null, "date ASC");
        try {
            if (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String address = cursor.getString(1);
                String body = cursor.getString(2);
                long date = cursor.getLong(3);
                next = new Message.MessageKey();
                next.rowId = id;
                next.address = address;
                next.body = body;
                next.date = date;
            }
        }finally {
            cursor.close();
        }
        return next;
    }

    public final synchronized void deleteScheduled(long id) {
        SQLiteDatabase db = getDatabase();
        db.delete("Schedule", "_id=?", toStringArray(id));
    }

    public final synchronized void saveScheduled(Message.MessageKey message) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("address", message.address);
        values.put("body", message.body);
        values.put("date", message.date);
        // A non-positive rowId skips the update through short-circuit evaluation; otherwise an
        // update that changes no row also falls through to an insert, and the new id is stored on
        // the message.
        if (message.rowId <= 0 || db.update("Schedule", values, "_id=?", toStringArray(message.rowId)) == 0) {
            message.rowId = db.insert("Schedule", null, values);
        }
    }

    /**
     * Replaces the local store with the device's messages. It clears the helper's data, copies
     * provider SMS (drafts excluded) and MMS, then any messages from InboxDatabase, giving each
     * contact a conversation id in encounter order. After the transaction it rebuilds
     * conversations, puts the ids collected from the inbox list into folder 1, and closes the
     * database.
     */
    public final synchronized void importFromSystem(Tasks.Base progress) {
        SQLiteDatabase database = getDatabase();
        Collection<Long> inboxIds = new HashSet<>();
        try {
            database.beginTransaction();
            getDbHelper().clearAll();
            SmsStore provider = new SmsStore(context);
            Cursor sms = provider.resolver.query(SmsStore.smsUri, SmsStore.smsProjection,
                    SmsStore.typeColumn + "<>" + SmsStore.TYPE_DRAFT, null, "_id");
            if (sms == null) {
                CrashReporter.log("Uri " + SmsStore.smsUri + " has not been found on device");
            }
            CursorList<SmsItem> smsItems = new SmsStore.SmsCursorMapper(sms);
            Cursor mms = provider.resolver.query(SmsStore.mmsUri, SmsStore.mmsProjection, null, null, "_id");
            if (mms == null) {
                CrashReporter.log("Uri " + SmsStore.mmsUri + " has not been found on device");
            }
            CursorList<MmsMessage> mmsItems = provider.new MmsCursorMapper(mms);
            progress.setTotal(smsItems.size() + mmsItems.size());
            int count = 0;
            Map<Contact, Long> cache = new HashMap<>();
            ContentValues values = new ContentValues();
            long nextConversationId = 1;
            for (SmsItem message : smsItems) {
                // Cancelling during the SMS pass returns before setTransactionSuccessful, so
                // endTransaction in the finally block rolls the transaction back.
                if (progress.isCancelled())
                    return;
                progress.setProgress(++count);
                if (message.address == null) {
                    continue;
                }
                Contact address = addressUtil.lookupByNumber(message.address);
                Long conversationId = cache.get(address);
                if (conversationId == null) {
                    conversationId = nextConversationId++;
                    cache.put(address, conversationId);
                }
                insertSms(database, conversationId, message, values);
            }
            smsItems.close();
            for (MmsMessage message : mmsItems) {
                // Cancelling during the MMS pass only breaks the loop; the inbox import and the
                // commit still follow.
                if (progress.isCancelled())
                    break;
                progress.setProgress(++count);
                if (message.address == null) {
                    continue;
                }
                Contact address = addressUtil.lookupByNumber(message.address);
                Long conversationId = cache.get(address);
                if (conversationId == null) {
                    conversationId = nextConversationId++;
                    cache.put(address, conversationId);
                }
                insertMms(database, conversationId, message, values, provider);
            }
            mmsItems.close();
            if (InboxDatabase.inboxExists(context)) {
                CursorList<SmsItem> inbox = InboxDatabase.openInbox(context);
                for (SmsItem message : inbox) {
                    Contact address = addressUtil.lookupByNumber(message.address);
                    Long conversationId = cache.get(address);
                    if (conversationId == null) {
                        conversationId = nextConversationId++;
                        cache.put(address, conversationId);
                    }
                    // These ids are remembered so their conversations can be set to folder 1 once
                    // rebuildConversations has recreated the Conversation rows.
                    inboxIds.add(conversationId);
                    insertSms(database, conversationId, message, values);
                }
                inbox.close();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        rebuildConversations();
        ContentValues values = new ContentValues();
        values.clear();
        values.put("folder", 1);
        for (long id : inboxIds) {
            database.update("Conversation", values, "_id=?", toStringArray(id));
        }
        closeDatabase();
    }

    /**
     * Callers share one ContentValues across rows; each key written here is overwritten per call,
     * and ct_t is set by the caller first. Imported rows always go to folder 0 and the new row id
     * is returned.
     */
    private static long insertSmsRow(SQLiteDatabase database, Long conversationId, Message message, ContentValues values) {
        values.put("conversationId", conversationId);
        values.put("address", message.address);
        values.put("body", message.body);
        values.put("date", message.date);
        values.put("type", message.type);
        values.put("read", message.read ? 1 : 0);
        values.put("seen", message.seen ? 1 : 0);
        values.put("locked", message.locked ? 1 : 0);
        values.put("flags", message.flags);
        values.put("folder", 0);
        values.put("count", message.isMms() ? 0 : message.asSms().count);
        return database.insert("Message", null, values);
    }

    private static void insertSms(SQLiteDatabase database, Long conversationId, SmsItem message, ContentValues values) {
        values.put("ct_t", "sms");
        message.rowId = insertSmsRow(database, conversationId, message, values);
    }

    private void insertMms(SQLiteDatabase database, Long conversationId, MmsMessage message, ContentValues values, SmsStore smsProvider) {
        values.put("ct_t", "mms");
        long messageId = insertSmsRow(database, conversationId, message, values);
        // save parts
        ContentValues parts = new ContentValues();
        // Parts are fetched with the provider's id while message.rowId still holds it. The switch to
        // the local row id must stay after this loop.
        for (SmsStore.MessagePart part : smsProvider.getMmsParts(message.rowId)) {
            // Each part has its own nested transaction within the import's. Android rolls back the
            // whole outer transaction if a nested one ends unmarked, so the IOException path still
            // marks success, and only the failed part is left out because its insert never ran.
            database.beginTransaction();
            try {
                parts.put("messageId", messageId);
                parts.put("name", part.name);
                parts.put("ct", part.partType);
                String data;
                // Parts with no text but a uri are copied into a local file through
                // Attachment.fromUri, and the row stores that file's absolute path; other parts
                // store their text.
                if (part.text == null && part.uri != null) {
                    Attachment attachment = Attachment.fromUri(context, part.uri);
                    data = attachment.file().getAbsolutePath();
                } else {
                    data = part.text;
                }
                parts.put("data", data);
                database.insert("MMSPart", null, parts);
                database.setTransactionSuccessful();
            } catch (IOException e) {
                CrashReporter.log("Mms part could not be copied: " + e.getMessage());
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        message.rowId = messageId;
    }

    /**
     * Sums SMS count values per contact over the inclusive date range, type 2 into the sent
     * counter at index 0 and type 1 into the received counter at index 1. Messages of folder-1
     * conversations are skipped. Cancelling stops the loop and returns the partial totals.
     */
    public final ContactCounter[] countMessagesByConversation(long startDate, long endDate, Tasks.Base progress) {
        Set<Long> hidden = listHiddenConversationIds();
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.query("Message",
                new String[]{"conversationId", "address", "count", "type"}, "ct_t=? AND date>=? AND date<=? AND (type=? OR type=?)",
                toStringArray("sms", startDate, endDate, 1, 2), null, null, null);
        ContactCounter[] result = new ContactCounter[2];
        ContactCounter sent = new ContactCounter(startDate, endDate);
        result[0] = sent;

        ContactCounter received = new ContactCounter(startDate, endDate);
        result[1] = received;

        try {
            int index = 0;

            progress.setTotal(cursor.getCount());
            while (cursor.moveToNext() && !progress.isCancelled()) {
                progress.setProgress(++index);
                long conversationId = cursor.getLong(0);
                if (hidden.contains(conversationId))
                    continue;
                String address = cursor.getString(1);
                int count = cursor.getInt(2);
                int messageType = cursor.getInt(3);
                Contact c = addressUtil.lookupByNumber(address);
                if (messageType == 2) {
                    sent.addCount(c, count);
                } else if (messageType == 1) {
                    received.addCount(c, count);
                }
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Adds the count column over sent SMS, type 2, in the inclusive range; 0 is returned when the
     * cursor yields no row.
     */
    public final synchronized int sumSentCount(long start, long end) {
        String[] columns = new String[]{"SUM(count)"};
        Cursor cursor = getDatabase().query("Message",
                columns, "ct_t=? AND date>=? AND date<=? AND type=?",
                toStringArray("sms", start, end, 2), null, null, null);
        try {
            return cursor.moveToNext() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The part's name, content type, data and size are stored in the address, subject,
     * contentLocation and expireTime columns, and the new row id is written back into the part.
     */
    public final synchronized void saveMmsContent(MmsMessage.MmsPart part) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("address", part.name);
        values.put("subject", part.contentType);
        values.put("contentLocation", part.data);
        values.put("expireTime", part.size);
        part.rowId = db.insert("MMSContent", null, values);
    }

    /**
     * Ordered by expireTime ascending, the column that holds each part's size. The output array is
     * sized from the cursor's row count.
     */
    public final synchronized MmsMessage.MmsPart[] listMmsContents() {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("MMSContent", MMS_CONTENT_COLUMNS, null, null, null, null, "expireTime ASC");
        return (MmsMessage.MmsPart[]) new CursorList(cursor) {
            @Override
            protected final Object readItem(Cursor cursor) {
                MmsMessage.MmsPart part = new MmsMessage.MmsPart();
                getDbHelper().readMmsPart(part, cursor);
                return part;
            }
        }.toList().toArray(new MmsMessage.MmsPart[cursor.getCount()]);
    }

    /**
     * Removes one pending MMS content row by its id.
     */
    public final synchronized void deleteMmsContent(long id) {
        SQLiteDatabase db = getDatabase();
        db.delete("MMSContent", "_id=?", toStringArray(id));
    }

    private synchronized void closeDatabase() {
        // Closes the helper; the next getDatabase call opens the database again.
        getDbHelper().close();
    }

}
