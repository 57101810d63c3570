/*
 * Builds and migrates the settings database on top of BaseDatabaseHelper. onCreate adds the
 * key/type/value tables through SqlPreferenceManager, three of them with an extra source or name
 * column. onUpgrade lets the base class apply every older step first, then applies its own steps
 * for versions below 28, 29 and 30. Each step is guarded only by oldVersion, so a database several
 * versions behind runs all later steps in order.
 */
package com.valnelin.sms.fonts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnelin.SqlPreferenceManager;

public final class AppDatabaseHelper extends BaseDatabaseHelper {
    AppDatabaseHelper(Context context) {
        super(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);

        SqlPreferenceManager.createTable(db, "Preferences");
        SqlPreferenceManager.createKindTable(db, "Notifications", "notificationSource");
        SqlPreferenceManager.createKindTable(db, "Appearances", "appearanceSource");
        SqlPreferenceManager.createTable(db, "Signatures");
        SqlPreferenceManager.createKindTable(db, "ExternalFonts", "fontName");
        SqlPreferenceManager.createTable(db, "Metadata");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base steps must run first: the Appearances and Preferences tables used below are
        // only created by the base class's version 22 and 23 steps.
        super.onUpgrade(db, oldVersion, newVersion);

        // This step must run before the version 29 step, so the value copied there is already 0 or
        // 1.
        if (oldVersion < 28) {
            Cursor cursor = db.query("Appearances",
                    toStringArray("_value"),
                    "_key=?",
                    toStringArray("popup_slideAnim"),
                    null,
                    null,
                    null);
            try {
                if (cursor.moveToNext()) {
                    // The stored flag becomes 0 or 1: 0 stays 0 and any other value becomes 1. Its
                    // type is set to 1.
                    boolean noAnimation = cursor.getInt(0) == 0;
                    ContentValues values = new ContentValues();
                    values.put("_value", noAnimation ? 0 : 1);
                    values.put("_type", 1);
                    db.update("Appearances", values, "_key=?", toStringArray("popup_slideAnim"));
                }
            }
            finally {
                cursor.close();
            }
        }
        if (oldVersion < 29) {
            // Move the popup slide animation value to the transition animation key
            Cursor cursor = db.query("Appearances",
                    toStringArray("_value"),
                    "_key=?",
                    toStringArray("popup_slideAnim"),
                    null,
                    null,
                    null);
            try {
                if (cursor.moveToNext()) {
                    // The value is copied as it stands into a new row under popup_transitionAnim
                    // with _popup as its source, rather than updating the old row.
                    int transitionAnim = cursor.getInt(0);
                    ContentValues values = new ContentValues();
                    values.put("appearanceSource", "_popup");
                    values.put("_key", "popup_transitionAnim");
                    values.put("_type", 1);
                    values.put("_value", transitionAnim);
                    db.insert("Appearances", null, values);
                }
                // The old key is deleted whether or not a row was found, so it never survives past
                // this step.
                db.delete("Appearances", "_key=?", toStringArray("popup_slideAnim"));
            }
            finally {
                cursor.close();
            }
        }
        if (oldVersion < 30) {
            db.delete("Preferences", "_key=?", toStringArray("swipeLeftMenuConversationEnabled"));

            db.delete("Appearances", "_key=?", toStringArray("conversation_showPictures"));
        }
    }
}
