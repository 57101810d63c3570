/*
 * Stand-in for the host's contacts provider (authority "com.android.contacts"), which Robolectric does not have.
 * The app never registers it: tests and the start command do, e.g.
 * Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY). Contacts and their
 * phone numbers live in SQLite; projection, selection and sort order go straight to the tables.
 *   content://com.android.contacts/contacts[/#]          table contacts (_id, display_name, photo); the list also
 *                                                        has has_phone_number and sort_key, as the host's does
 *   content://com.android.contacts/contacts/#/photo      the contact's photo as column data15
 *   content://com.android.contacts/data/phones           phone numbers (_id, contact_id, data1, display_name)
 *   content://com.android.contacts/phone_lookup/<num>    contacts with a number that PhoneNumberUtils.compare matches
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ContactsProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "host-contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo BLOB)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
                db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, data1, display_name"
                        + " FROM data JOIN contacts ON contacts._id = contact_id");
                db.execSQL("CREATE VIEW contact_list AS SELECT *, display_name AS sort_key, EXISTS (SELECT 1 FROM data"
                        + " WHERE contact_id = contacts._id) AS has_phone_number FROM contacts");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        if ("phone_lookup".equals(first)) {
            List<String> ids = new ArrayList<>();
            Cursor phones = db.query("phones", new String[]{"contact_id", "data1"}, null, null, null, null, null);
            try {
                while (phones.moveToNext())
                    if (PhoneNumberUtils.compare(uri.getLastPathSegment(), phones.getString(1)))
                        ids.add(phones.getString(0));
            } finally {
                phones.close();
            }
            StringBuilder in = new StringBuilder("_id IN (");
            for (int i = 0; i < ids.size(); i++) in.append(i == 0 ? "?" : ",?");
            return db.query("contacts", projection, in.append(")").toString(), ids.toArray(new String[0]),
                    null, null, sortOrder);
        }
        // The projection is ignored here and only data15 comes back, whereas the host's provider
        // honours the projection asked for on the photo URI.
        if ("contacts".equals(first) && path.size() == 3 && "photo".equals(path.get(2)))
            return db.query("contacts", new String[]{"photo AS data15"}, "_id=?", new String[]{path.get(1)},
                    null, null, null);
        if ("contacts".equals(first) && path.size() == 2)
            return db.query("contacts", projection, "_id=?", new String[]{path.get(1)}, null, null, sortOrder);
        String table = table(uri);
        return db.query("contacts".equals(table) ? "contact_list" : table, projection, selection, selectionArgs, null,
                null, sortOrder);
    }

    private static String table(Uri uri) {
        if (uri.getPathSegments().equals(Arrays.asList("data", "phones"))) return "phones";
        if (uri.getPathSegments().equals(Collections.singletonList("contacts"))) return "contacts";
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting on the contacts URI adds a row here, whereas the host's provider refuses such
        // inserts because it creates aggregate contacts itself.
        String table = table(uri);
        long id = helper.getWritableDatabase().insert("phones".equals(table) ? "data" : table, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        return helper.getWritableDatabase().update("phones".equals(table) ? "data" : table, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        return helper.getWritableDatabase().delete("phones".equals(table) ? "data" : table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, whereas the host's provider gives its contacts and data URIs
        // MIME types.
        return null;
    }
}
