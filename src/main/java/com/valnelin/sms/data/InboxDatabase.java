/*
 * Reads SMS rows from a separate inbox.db file (table privacy_inbox) as a lazily filled list of
 * SmsItem, skipping drafts and ordering by _id. The list owns the database: closing it closes the
 * cursor, the database and the helper, then deletes inbox.db, so the data can be read only once.
 */
package com.valnelin.sms.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnelin.list.CursorList;
import com.valnelin.utils.DatabaseHelper;

final class InboxDatabase extends DatabaseHelper {

    static boolean inboxExists(Context context) {
        return context.getDatabasePath("inbox.db").exists();
    }

    static CursorList<SmsItem> openInbox(final Context context) {
        final InboxDatabase helper = new InboxDatabase(context);
        final SQLiteDatabase db = helper.getReadableDatabase();
        // The projection order fixes the indices readItem uses, from 0 for _id through 7 for type.
        Cursor c = db.query("privacy_inbox",
                new String[]{
                        "_id", SmsStore.addressColumn, SmsStore.bodyColumn, SmsStore.dateColumn,
                        SmsStore.lockedColumn, SmsStore.readColumn, SmsStore.seenColumn, SmsStore.typeColumn
                }, SmsStore.typeColumn + "<>?", toStringArray(SmsStore.TYPE_DRAFT), null, null, "_id");
        return new CursorList<SmsItem>(c) {
            @Override protected SmsItem readItem(Cursor cursor) {
                SmsItem m = new SmsItem();
                m.rowId = cursor.getLong(0);
                m.address = cursor.getString(1);
                m.setBody(cursor.getString(2));
                m.date = cursor.getLong(3);
                m.locked = cursor.getInt(4) == 1;
                m.read = cursor.getInt(5) == 1;
                m.seen = cursor.getInt(6) == 1;
                m.type = cursor.getInt(7);
                return m;
            }
            @Override public void close() {
                super.close();
                db.close();
                helper.close();
                // Deleted last, after every handle on the file has been closed.
                context.getDatabasePath("inbox.db").delete();
            }
        };
    }

    private InboxDatabase(Context context) {
        super(context, "inbox.db", 1);
    }

    /**
     * No schema is created or migrated here; the file is expected to exist already, which callers
     * can check with inboxExists.
     */
    @Override public void onCreate(SQLiteDatabase db) { }

    @Override public void onUpgrade(SQLiteDatabase db, int i, int i1) { }
}
