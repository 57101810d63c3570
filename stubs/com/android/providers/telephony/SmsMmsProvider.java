/*
 * Stand-in for the host's Telephony provider (authorities "sms" and "mms"), which Robolectric does not have. The app
 * never registers it: tests and the start command do, e.g. Robolectric.buildContentProvider(SmsMmsProvider.class)
 * .create("sms;mms"). It keeps SMS, MMS, MMS addresses and MMS parts in SQLite tables named after the host's
 * (sms, pdu, addr, part) and passes projection, selection and sort order straight to them, so "COUNT (*)" works.
 * Each insert, update or delete that changes rows is reported on its URI and on content://mms-sms/.
 *   content://sms[/#]            table sms
 *   content://mms[/#]            table pdu
 *   content://mms/#/addr         table addr of message # (msg_id)
 *   content://mms/part[/#]       table part; openFile(part/#) opens the part's _data file
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class SmsMmsProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "host-telephony.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER DEFAULT 0,"
                        + " address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER DEFAULT 0,"
                        + " seen INTEGER DEFAULT 0, locked INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER DEFAULT 0,"
                        + " date INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_size INTEGER,"
                        + " msg_box INTEGER, locked INTEGER DEFAULT 0, sub TEXT)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT,"
                        + " type INTEGER)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER,"
                        + " seq INTEGER DEFAULT 0, ct TEXT, name TEXT, _data TEXT, text TEXT, cl TEXT, cd TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The table a URI names, and the row filter its path adds: [0] table, [1] selection, [2] argument.
     */
    private static String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        boolean mms = "mms".equals(uri.getAuthority());
        if (!mms && !"sms".equals(uri.getAuthority()))
            throw new IllegalArgumentException("Unknown URI " + uri);
        if (path.isEmpty())
            return new String[]{mms ? "pdu" : "sms", null, null};
        if (mms && "part".equals(path.get(0)))
            return new String[]{"part", path.size() > 1 ? "_id=?" : null, path.size() > 1 ? path.get(1) : null};
        if (mms && path.size() > 1 && "addr".equals(path.get(1)))
            return new String[]{"addr", "msg_id=?", path.get(0)};
        return new String[]{mms ? "pdu" : "sms", "_id=?", path.get(0)};
    }

    private static String where(String[] target, String selection) {
        if (target[1] == null) return selection;
        return TextUtils.isEmpty(selection) ? target[1] : target[1] + " AND (" + selection + ")";
    }

    private static String[] args(String[] target, String[] selectionArgs) {
        if (target[2] == null || selectionArgs == null) return target[2] == null ? selectionArgs : new String[]{target[2]};
        return DatabaseUtils.appendSelectionArgs(new String[]{target[2]}, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        return helper.getReadableDatabase().query(t[0], projection, where(t, selection), args(t, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        ContentValues row = new ContentValues(values);
        if ("addr".equals(t[0])) row.put("msg_id", t[2]);
        // thread_id stays as given, or 0, here, whereas the host's provider gives a new SMS the
        // thread it finds or creates for the address.
        long id = helper.getWritableDatabase().insert(t[0], null, row);
        Uri base = "addr".equals(t[0]) ? uri : "part".equals(t[0]) ? Uri.parse("content://mms/part")
                : Uri.parse("content://" + uri.getAuthority());
        if (id < 0) return null;
        changed(uri, 1);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        return changed(uri, helper.getWritableDatabase().update(t[0], values, where(t, selection), args(t, selectionArgs)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        // Deleting an MMS removes only its pdu row here and leaves its addr and part rows, which
        // the host's provider removes along with it.
        return changed(uri, helper.getWritableDatabase().delete(t[0], where(t, selection), args(t, selectionArgs)));
    }

    /**
     * Reports a change of rows on the URI written to and on content://mms-sms/, as the host's provider does.
     */
    private int changed(Uri uri, int rows) {
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
        }
        return rows;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] t = target(uri);
        if (!"part".equals(t[0]) || t[2] == null) throw new FileNotFoundException(uri.toString());
        Cursor c = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (!c.moveToNext() || c.getString(0) == null) throw new FileNotFoundException(uri.toString());
            // The mode argument is ignored and the file always opens read-only, whereas the host's
            // provider opens it in the mode asked for.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, whereas the host's provider gives its sms and mms URIs MIME
        // types.
        return null;
    }
}
