/*
 * Owns the app's SQLite store content.db at schema version 15. Fresh installs get the full schema
 * from onCreate, while older files are brought forward by onUpgrade. Each upgrade step runs when
 * the stored version is below its number, so an upgrade from version 3 applies steps 4 through 15
 * in order. The class also maps cursor rows onto Conversation, Message and MmsPart objects by
 * column position, resolving conversation addresses through ContactLookup. It can wipe
 * conversations, messages, parts, drafts, schedules and the contact cache together with the part
 * files on disk.
 */
package com.valnelin.sms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnelin.sms.R;
import com.valnelin.sms.fonts.StorageDirs;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.DatabaseHelper;
import com.valnelin.utils.DelayedTask;

import java.io.File;

public final class MessageDatabase extends DatabaseHelper implements MessageSchema {

    private final Context context;
    private final ContactLookup contacts;
    static boolean initialized = false;

    MessageDatabase(Context context) {
        // Both the helper and the stored context use the application context, so this object can
        // outlive whichever component created it.
        super(context.getApplicationContext(), "content.db", 15);
        this.context = context.getApplicationContext();
        contacts = ContactLookup.getInstance();
    }

    /**
     * Builds the version 15 layout directly, so none of the onUpgrade steps run on a new install;
     * a schema change must be made both here and as a new upgrade step. Contact, ContactCache and
     * PhoneLookup get no column from addIdColumn, only plain columns.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        createTable("Conversation").
                addIdColumn().addColumn("address", "text").
                addColumn("snippet", "text").addColumn("date", "long").
                addColumn("message_count", "int").addColumn("unread_count", "int").
                addColumn("state", "int").addColumn("attachments", "int").
                addColumn("folder", "int").addColumn("lastStatus", "int").
                execute(db);
        createTable("Message").
                addIdColumn().addColumn("conversationId", "long").
                addColumn("address", "text").addColumn("date", "long").
                addColumn("body", "text").addColumn("type", "int").
                addColumn("read", "int").addColumn("seen", "int").
                addColumn("locked", "int").addColumn("ct_t", "text").
                addColumn("flags", "int").addColumn("delivered", "int").
                addColumn("folder", "int").addColumn("count", "int").
                execute(db);
        createTable("MMSPart").
                addIdColumn().addColumn("messageId", "long").
                addColumn("name", "text").addColumn("ct", "text").
                addColumn("data", "text").execute(db);
        createTable("Draft").
                addIdColumn().addColumn("conversationId", "long").
                addColumn("date", "long").addColumn("body", "text").
                addColumn("address", "text").execute(db);
        createTable("Contact").addColumn("_id", "long").
                addColumn("display_name", "text").addColumn("blocked", "int").execute(db);
        createTable("ContactCache").addColumn("_id", "long").
                addColumn("display_name", "text").addColumn("address", "text").
                addColumn("lookup", "text").execute(db);
        createTable("Schedule").
                addIdColumn().addColumn("address", "text").
                addColumn("body", "text").addColumn("date", "long").
                execute(db);
        createTable("PhoneLookup").addColumn("reverseAddress", "text").
                addColumn("conversationId", "long").execute(db);
        createTable("MMSContent").
                addIdColumn().addColumn("address", "text").
                addColumn("subject", "text").addColumn("contentLocation", "text").
                addColumn("expireTime", "long").execute(db);
        // The same indexes are added to older databases by upgrade step 11.
        createIndexes(db);
    }

    private static void createIndexes(SQLiteDatabase db) {
        createIndex(db, "Conversation", "folder");
        createIndex(db, "Contact", "_id");
        createIndex(db, "PhoneLookup", "reverseAddress");
        createIndex(db, "ContactCache", "address");
        createIndex(db, "ContactCache", "lookup");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (context != null) {
            String progress = context.getString(R.string.update_latest);
            // Shows the update_latest string through DelayedTask before any step runs.
            DelayedTask.show(context, progress, 1);
        }
        // The steps are independent ifs, not an else-if chain, and later steps depend on earlier
        // ones. For example, step 13 filters on the Message folder column that step 10 adds.
        if (oldVersion < 2) {
            addColumn(db, "Message", "delivered", "int", "0");
        }
        if (oldVersion < 3) {
            rebuildTable("Contact").
                    addColumn("_id", "_id", "long").
                    addColumn("display_name", "display_name", "text").
                    addColumn("blocked", "blocked", "int").
                    rebuild(db);
        }
        if (oldVersion < 4) {
            createTable("Schedule").
                    addIdColumn().addColumn("address", "text").
                    addColumn("body", "text").addColumn("date", "long").
                    execute(db);
        }
        if (oldVersion < 5) {
            createTable("PhoneLookup").addColumn("reverseAddress", "text").
                    addColumn("conversationId", "long").execute(db);
            // Conversations are rebuilt through the repository before the Address table is
            // dropped. release sits in finally so the reference is returned even if the rebuild
            // throws.
            MessageRepository ref = MessageRepository.ensureLockState();
            try {
                ref.acquire().rebuildConversations();
            } finally {
                ref.release();
            }
            dropTable(db, "Address");
            // After this rebuild, Conversation has private as its ninth column.
            rebuildTable("Conversation").addIdColumn().
                    addColumn("address", "address", "text").
                    addColumn("snippet", "snippet", "text").
                    addColumn("date", "date", "long").addColumn("message_count", "message_count", "int").
                    addColumn("unread_count", "unread_count", "int").
                    addColumn("state", "state", "int").
                    addColumn("attachments", "attachments", "int").
                    addColumn("private", "private", "int").
                    rebuild(db);
        }
        if (oldVersion < 6) {
            // The lookup column is added later by step 9, giving the same layout onCreate builds.
            createTable("ContactCache").addColumn("_id", "long").
                    addColumn("display_name", "text").addColumn("address", "text").execute(db);
        }
        if (oldVersion < 7) {
            addColumn(db, "Draft", "address", "text", null);
            String[] collist = { "DISTINCT (conversationId)" };
            // Fills the new Draft.address column from the owning conversation, with one lookup per
            // distinct conversationId. Drafts whose conversation row is missing keep a null
            // address.
            Cursor c = db.query("Draft", collist, null, null, null, null, null);
            ContentValues values = new ContentValues();
            while (c.moveToNext()) {
                String[] wherevals = { c.getString(0) };
                Cursor c2 = db.query("Conversation", new String[]{ "address" },
                        "_id=?", wherevals, null, null, null);
                if (c2.moveToNext()) {
                    values.put("address", c2.getString(0));
                    db.update("Draft", values, "conversationId=?", wherevals);
                }
                c2.close();
            }
            c.close();
        }
        if (oldVersion < 8) {
            // Step 8 gives Conversation a folder column by renaming the table, recreating it and
            // copying the rows back, all in one transaction so a failure leaves the old table in
            // place.
            TableBuilder table = createTable("Conversation").
                    addIdColumn().addColumn("address", "text").
                    addColumn("snippet", "text").addColumn("date", "long").
                    addColumn("message_count", "int").addColumn("unread_count", "int").
                    addColumn("state", "int").addColumn("attachments", "int").
                    addColumn("folder", "int");
            db.beginTransaction();
            try {
                // Recreate the table and copy the rows over from a renamed copy
                String temptable = "tmp_" + "Conversation";
                db.execSQL("ALTER TABLE " + "Conversation" + " RENAME TO " + temptable + ";");
                table.execute(db);
                // SELECT * copies by position, not by name, so the renamed table must have as many
                // columns as the new one. Coming from the step 5 layout, its ninth column,
                // private, lands in folder.
                db.execSQL("INSERT INTO " + "Conversation" + " SELECT * FROM " + temptable);
                dropTable(db, temptable);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (oldVersion < 9) {
            addColumn(db, "ContactCache", "lookup", "text", null);
        }
        if (oldVersion < 10) {
            // Existing messages get folder 0. fillLastStatus and readMessage treat -1 as the
            // deleted marker.
            addColumn(db, "Message", "folder", "int", 0);
        }
        if (oldVersion < 11) {
            createIndexes(db);
        }
        if (oldVersion < 12) {
            fillMessageCounts(db);
        }
        if (oldVersion < 13) {
            fillLastStatus(db);
        }
        if (oldVersion < 14) {
            createTable("MMSContent").
                    addIdColumn().addColumn("address", "text").
                    addColumn("subject", "text").addColumn("contentLocation", "text").
                    addColumn("expireTime", "long").execute(db);
        }
        if (oldVersion < 15) {
            moveImageParts(db);
        }
    }

    /**
     * Adds Message.count with default 0, then sets it to MessageUtils.smsLength of the body for
     * every row whose ct_t is sms; all other rows keep 0. Each row is updated with its own update
     * call.
     */
    private static void fillMessageCounts(SQLiteDatabase db) {
        addColumn(db, "Message", "count", "int", 0);
        Cursor c = db.query("Message", toStringArray("_id", "body"), "ct_t=?", toStringArray(SMS),
                null, null, null);
        try {
            ContentValues values = new ContentValues();
            int id, smsLength;
            while (c.moveToNext()) {
                id = c.getInt(0);
                smsLength = MessageUtils.smsLength(c.getString(1));
                values.put("count", smsLength);
                db.update("Message", values, "_id=?", toStringArray(id));
            }
        } finally {
            c.close();
        }
    }

    private static void fillLastStatus(SQLiteDatabase db) {
        // Conversations with no message outside folder -1 keep the default -1.
        addColumn(db, "Conversation", "lastStatus", "int", -1);
        Cursor conv = db.query("Conversation", toStringArray("_id"), null, null, null, null, null);
        try {
            ContentValues values = new ContentValues();
            long id;
            boolean inbox;
            while (conv.moveToNext()) {
                id = conv.getLong(0);
                String[] args = toStringArray(id);
                Cursor msg = db.query("Message", toStringArray("type"),
                        "conversationId=? AND folder!=-1",
                        args, null, null,
                        "date DESC");
                try {
                    // With date DESC, the first row is the newest message not in folder -1. Type 1
                    // maps to lastStatus 1 and any other type to 2.
                    if (msg.moveToNext()) {
                        inbox = msg.getInt(0) == 1;
                        values.put("lastStatus", inbox ? 1 : 2);
                        db.update("Conversation", values, "_id=?", args);
                    }
                } finally {
                    msg.close();
                }
            }
        } finally {
            conv.close();
        }
    }

    /**
     * Moves image part files into the current parts directory, keeping each file name, and points
     * MMSPart.data at the new absolute path.
     */
    private void moveImageParts(SQLiteDatabase db) {
        Cursor c = db.query("MMSPart", new String[]{ "_id", "data" }, "ct=?", toStringArray(IMAGE),
                null, null, null);
        try {
            File destDir = StorageDirs.getMmsPartsDir(context);
            long id; String filename; File oldFile, newFile; ContentValues values = new ContentValues();
            while (c.moveToNext()) {
                id = c.getLong(0);
                filename = c.getString(1);
                oldFile = new File(filename); newFile = new File(destDir, oldFile.getName());
                // renameTo returns false when the move fails, for instance across file systems;
                // that row keeps pointing at the old file.
                if (!oldFile.renameTo(newFile)) continue;
                values.put("data", newFile.getAbsolutePath());
                db.update("MMSPart", values, "_id=?", toStringArray(id));
            }
        } finally {
            c.close();
        }
    }

    // True when conversations exist, or when the SMS store reports no messages.
    final boolean hasNothingToImport() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("Conversation", new String[]{ "_id" }, null, null, null, null, null);
        try {
            // The SMS store is only queried when Conversation has no rows.
            if (c.moveToNext()) return true;
            return !new SmsStore(context).hasMessages();
        } finally {
            c.close();
        }
    }

    /**
     * Reads a row projected in CONVERSATION_COLUMNS order. Index 1 is normalized before the
     * contact lookup, so the address kept on c can differ from the stored one. lastFailed is true
     * only when lastStatus is exactly 1, so the default -1 gives false.
     */
    final void readConversation(Conversation c, Cursor cursor) {
        c.rowId = cursor.getLong(0);
        c.address = contacts.normalizePhoneNumber(cursor.getString(1));
        c.contact = contacts.lookupByNumber(c.address);
        c.snippet = cursor.getString(2);
        c.date = cursor.getLong(3);
        c.messageCount = cursor.getInt(4);
        c.unreadCount = cursor.getInt(5);
        c.state = cursor.getInt(6);
        c.hasAttachments = cursor.getInt(7) == 1;
        c.folder = cursor.getInt(8);
        c.lastFailed = cursor.getInt(9) == 1;
    }

    /**
     * Expects MESSAGE_COLUMNS order. Index 9 (ct_t) and index 13 (count) are skipped, and deleted
     * is true exactly when folder, at index 12, is -1.
     */
    public static Message readMessage(Message m, Cursor c) {
        m.rowId = c.getLong(0);
        m.conversationId = c.getLong(1);
        m.address = c.getString(2);
        m.date = c.getLong(3);
        m.setBody(c.getString(4));
        m.type = c.getInt(5);
        m.read = c.getInt(6) == 1;
        m.seen = c.getInt(7) == 1;
        m.locked = c.getInt(8) == 1;
        m.flags = c.getInt(10);
        m.delivered = c.getInt(11) == 1;
        m.deleted = c.getInt(12) == -1;
        return m;
    }

    /**
     * Reads five columns by position, so the query must project row id, name, content type, data
     * and size in that order.
     */
    public static void readMmsPart(MmsMessage.MmsPart p, Cursor c) {
        p.rowId = c.getLong(0);
        p.name = c.getString(1);
        p.contentType = c.getString(2);
        p.data = c.getString(3);
        p.size = c.getLong(4);
    }

    /**
     * Clears user content in one transaction; Contact, PhoneLookup and MMSContent are left
     * untouched. Part files are deleted between the SQL deletes, but file removal is outside the
     * transaction and is not undone if it ends without success.
     */
    public final void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("Conversation", null, null);
            db.delete("Message", null, null);
            Attachment.clearParts(context);
            db.delete("MMSPart", null, null);
            db.delete("Draft", null, null);
            db.delete("Schedule", null, null);
            db.delete("ContactCache", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
