/*
 * Applies an ordered chain of schema and data migrations to a settings database after
 * SmsDatabase's own upgrade. Each step is guarded by oldVersion below a threshold, so an old
 * database walks every later step in turn. Steps before 22 work on the legacy tables Preference,
 * Notification, NotificationValue and AppearancePreference. Step 22 calls recreateAllTables, which
 * moves every table aside, lets onCreate build the new key/type/value tables, and reshapes the
 * rows into them. Later steps use the new plural names, and the table builder and row helpers such
 * as rebuildTable, copyColumns, updateRow and deleteRows are inherited.
 */
package com.valnelin.sms.fonts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

public abstract class BaseDatabaseHelper extends SmsDatabase {
    protected BaseDatabaseHelper(Context context) {
        super(context);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        // Table names depend on the version: steps up to 21 use the legacy names, and later steps
        // use the names created in step 22. A new step must use the names valid at its version.
        if (oldVersion < 2) {
            db.delete("Preference", "_key = ?", toStringArray("activityTheme"));
        }
        if (oldVersion < 3) {
            // Metadata is dropped and recreated with two int columns, so any rows stored before
            // version 3 are discarded.
            db.execSQL("DROP TABLE Metadata;");
            createTable("Metadata")
                    .addColumn("metadataId", "int")
                    .addColumn("metadataValue", "int")
                    .execute(db);
        }
        if (oldVersion < 4) {
            // convertBooleanPreferences only deletes rows for these keys; see its comment.
            convertBooleanPreferences(db, "message_messageTextSize", "default_conversation_senderTextSize");
            renamePreferenceKey(db, "showContactPictures", "default_conversation_showPictures");
        }
        if (oldVersion < 5) {
            convertBooleanPreferences(db, "emojiEncoding");
        }
        if (oldVersion < 6) {
            createTable("SpecialAddress")
                    .addIdColumn()
                    .addColumn("address", "text")
                    .addColumn("type", "int")
                    .execute(db);
        }
        if (oldVersion < 7) {
            db.delete("Metadata", "metadataId = ?", toStringArray(1));
        }
        if (oldVersion < 8) {
            renamePreferenceKey(db, "fullTime", "showMessage24HourTime");
        }
        if (oldVersion < 9) {
            renamePreferenceKey(db, "conversation_background", "conversation_backgroundColor");
            renamePreferenceKey(db, "default_message_background", "message_backgroundColor");

            // Appearance settings are moved into a table of their own
            createTable("AppearancePreference")
                    .addColumn("address", "text")
                    .addColumn("_key", "text")
                    .addColumn("_type", "text")
                    .addColumn("_value", "text")
                    .execute(db);

            // Every Preference row whose key starts with conversation_ or message_ is copied into
            // AppearancePreference. The originals are deleted only after the copy loop ends.
            Cursor cursor = db.query("Preference",
                    toStringArray("_key", "_type", "_value"),
                    "_key LIKE ? OR _key LIKE ?",
                    toStringArray("conversation_%", "message_%"),
                    null, null, null);

            ContentValues values = new ContentValues();
            // address is set to null once and kept for every row, because each pass overwrites
            // only _key, _type and _value. recreateAllTables later turns a null address into the
            // _default source.
            values.putNull("address");
            while (cursor.moveToNext()) {
                values.put("_key", cursor.getString(0));
                values.put("_type", cursor.getString(1));
                values.put("_value", cursor.getString(2));
                db.insert("AppearancePreference", null, values);
            }
            cursor.close();

            // Remove the moved settings from the old table
            db.delete("Preference",
                    "_key LIKE ? OR _key LIKE ?",
                    toStringArray("conversation_%", "message_%"));
        }
        if (oldVersion < 10) {
            convertValueTypes(db);
        }
        if (oldVersion < 11) {
            // Both password rows get _type 7, a code outside the six mapped in convertValueTypes.
            ContentValues values = new ContentValues();
            values.put("_type", 7);
            db.update("Preference", values, "_key = ? OR _key = ?",
                    new String[]{"encryptedActivityPassword", "encryptedPrivacyPassword"});

            db.delete("SpecialAddress", "type = ?", toStringArray(2));
        }
        if (oldVersion < 12) {
            renamePreferenceKey(db, "animateOnChange", "enableAnimations");
            convertBooleanPreferences(db, "lastVersionCheckTime");

            // Preference is rebuilt with _type declared int, now that step 10 has stored integer
            // type codes.
            rebuildTable("Preference")
                    .addColumn("_key", "_key", "text")
                    .addColumn("_type", "_type", "int")
                    .addColumn("_value", "_value", "text")
                    .rebuild(db);
        }
        if (oldVersion < 13) {
            convertBooleanPreferences(db, "showPopupWhenApplicationIsOpen", "showPopupOnlyWhenScreenOff");
        }
        if (oldVersion < 14) {
            createTable("Signatures")
                    .addColumn("address", "text")
                    .addColumn("signature", "text")
                    .execute(db);
        }
        if (oldVersion < 15) {
            createTable("ExternalFonts")
                    .addColumn("packageName", "text")
                    .addColumn("fontName", "text")
                    .addColumn("fontFile", "text")
                    .execute(db);
        }
        if (oldVersion < 17) {
            dropTable(db, "SpecialAddress");
            dropTable(db, "FlaggedMessages");

            convertBooleanPreferences(db,
                    "googleAnalytics",
                    "showOnlyMobileNumberInContact",
                    "fullTextOnStatusBar",
                    "showSendingProgress",
                    "enableAnimations",
                    "showEmoji",
                    "emojiEncoding",
                    "privacyInboxEnabled",
                    "privacyInboxAlone",
                    "disableStockAppNotifications",
                    "mmsSupportEnabled",
                    "autoCheckForUpdate");

            // Rename "vibrate" to "vibration"
            ContentValues values = new ContentValues();
            // The first update renames the key. The second sets _type 1, the Integer code, on
            // every vibration row, including rows that already used that key. clear keeps _key out
            // of the second update.
            values.put("_key", "vibration");
            db.update("NotificationValue", values, "_key=?", toStringArray("vibrate"));

            values.clear();
            values.put("_type", 1);
            db.update("NotificationValue", values, "_key=?", toStringArray("vibration"));

            deleteRows(db, "NotificationValue", "_key", new String[]{"customNotificationView"});

            renamePreferenceKey(db, "notifyOnReceived", "requestDeliveredReport");
            renamePreferenceKey(db, "encryptedPrivacyPassword", "encryptedPrivatePassword");
        }
        if (oldVersion < 18) {
            convertBooleanPreferences(db, "showRibbonMenu");
        }
        if (oldVersion < 19) {
            convertBooleanPreferences(db, "emojiSize");
        }
        if (oldVersion < 20) {
            db.delete("AppearancePreference", "address=?", toStringArray("_popupKey"));
        }
        if (oldVersion < 22) {
            // recreateAllTables moves every legacy table into the new layout; see its comment.
            recreateAllTables(db);
        }
        if (oldVersion < 23) {
            // Each new table is rebuilt with _type declared int, keeping its source or name column
            // first where it has one.
            rebuildTable("Preferences")
                    .addColumn("_key", "_key", "text")
                    .addColumn("_type", "_type", "int")
                    .addColumn("_value", "_value", "text")
                    .rebuild(db);
            rebuildTable("Notifications")
                    .addColumn("notificationSource", "notificationSource", "text")
                    .addColumn("_key", "_key", "text")
                    .addColumn("_type", "_type", "int")
                    .addColumn("_value", "_value", "text")
                    .rebuild(db);
            rebuildTable("Appearances")
                    .addColumn("appearanceSource", "appearanceSource", "text")
                    .addColumn("_key", "_key", "text")
                    .addColumn("_type", "_type", "int")
                    .addColumn("_value", "_value", "text")
                    .rebuild(db);
            rebuildTable("Signatures")
                    .addColumn("_key", "_key", "text")
                    .addColumn("_type", "_type", "int")
                    .addColumn("_value", "_value", "text")
                    .rebuild(db);
            rebuildTable("ExternalFonts")
                    .addColumn("fontName", "fontName", "text")
                    .addColumn("_key", "_key", "text")
                    .addColumn("_type", "_type", "int")
                    .addColumn("_value", "_value", "text")
                    .rebuild(db);
            rebuildTable("Metadata")
                    .addColumn("_key", "_key", "text")
                    .addColumn("_type", "_type", "int")
                    .addColumn("_value", "_value", "text")
                    .rebuild(db);

            // customNotificationTickerMessage is removed from every notification source except
            // _private.
            db.delete("Notifications", "_key=? AND notificationSource!=?",
                    toStringArray("customNotificationTickerMessage", "_private"));
        }
        if (oldVersion < 24) {
            deleteRows(db, "Preferences", "_key", new String[]{"showOnlyContactsWithMobile"});
            deleteRows(db, "Preferences", "_key", new String[]{"showEmoticons"});
            deleteRows(db, "Preferences", "_key", new String[]{"showEmoticonsOnPopup"});
        }
        if (oldVersion < 25) {
            normalizeAppearanceKeys(db);
        }
        if (oldVersion < 26) {
            Cursor cursor = db.query("Preferences",
                    toStringArray("_value"),
                    "_key=?",
                    toStringArray("notifySentNumberOfMessages"),
                    null,
                    null,
                    null);
            try {
                // Example: a stored count of 3 adds notifySentEnabled with type 6, the Boolean
                // code, and value 1. A count of 0, or no row at all, adds nothing.
                if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                    ContentValues values = new ContentValues();
                    values.put("_key", "notifySentEnabled");
                    values.put("_type", 6);
                    values.put("_value", 1);
                    db.insert("Preferences", null, values);
                }
            }
            finally {
                cursor.close();
            }
        }
        if (oldVersion < 27) {
            deleteRows(db, "Preferences", "_key", new String[]{"showOnScreenPopupWhenInUse"});
        }
    }

    /**
     * Replaces the Java class names stored in _type with integer codes in each of the three legacy
     * value tables. For each table it adds a temp INTEGER column and sets temp to the code at the
     * same array index as the class name, so java.lang.Boolean gives 6. It then rebuilds the table
     * with temp taking the place of _type. Rows whose _type matches none of the six names are not
     * updated and keep temp's initial value. Afterward TRUE and FALSE values become 1 and 0.
     */
    private static void convertValueTypes(SQLiteDatabase db) {
        String[] oldTypes = new String[]{
                Integer.class.getName(),
                Boolean.class.getName(),
                Double.class.getName(),
                Float.class.getName(),
                Long.class.getName(),
                String.class.getName()
        };
        // The two arrays pair by index. The loops run over newTypes.length, so oldTypes must stay
        // at least that long and in the same order.
        int[] newTypes = new int[]{1, 6, 4, 3, 2, 5};

        addColumn(db, "Preference", "temp", "INTEGER", 0);
        ContentValues values = new ContentValues();
        for (int i = 0, len = newTypes.length; i < len; i++) {
            values.put("temp", newTypes[i]);
            db.update("Preference", values, "_type = ?", toStringArray(oldTypes[i]));
        }
        // Each rebuild keeps the table's own leading column (an id, notificationId or address) and
        // maps temp onto _type.
        rebuildTable("Preference")
                .addIdColumn()
                .addColumn("_key", "_key", "text")
                .addColumn("temp", "_type", "INTEGER")
                .addColumn("_value", "_value", "text")
                .rebuild(db);

        addColumn(db, "NotificationValue", "temp", "INTEGER", 0);
        values.clear();
        for (int i = 0, len = newTypes.length; i < len; i++) {
            values.put("temp", newTypes[i]);
            db.update("NotificationValue", values, "_type = ?", toStringArray(oldTypes[i]));
        }
        rebuildTable("NotificationValue")
                .addColumn("notificationId", "notificationId", "int")
                .addColumn("_key", "_key", "text")
                .addColumn("temp", "_type", "INTEGER")
                .addColumn("_value", "_value", "text")
                .rebuild(db);

        addColumn(db, "AppearancePreference", "temp", "INTEGER", 0);
        values.clear();
        for (int i = 0, len = newTypes.length; i < len; i++) {
            values.put("temp", newTypes[i]);
            db.update("AppearancePreference", values, "_type = ?", toStringArray(oldTypes[i]));
        }
        rebuildTable("AppearancePreference")
                .addColumn("address", "address", "text")
                .addColumn("_key", "_key", "text")
                .addColumn("temp", "_type", "INTEGER")
                .addColumn("_value", "_value", "text")
                .rebuild(db);

        convertBooleanValues(db, "Preference", "NotificationValue", "AppearancePreference");

        // Type 5 is the notification type that recreateAllTables later maps to _private. Only the
        // first matching row is used; if there is none, nothing is deleted.
        Cursor cursor = db.query("Notification", toStringArray("notificationId"), "type = ?", toStringArray(5), null, null, null);
        if (cursor.moveToNext()) {
            db.delete("NotificationValue", "_key = ? AND notificationId = ?", toStringArray("privacyMode", cursor.getInt(0)));
        }
        cursor.close();
    }

    /**
     * Moves all legacy settings tables into the new key/type/value layout. The six tables are
     * renamed to _tmp first, because onCreate recreates Signatures, ExternalFonts and Metadata
     * under their old names. onCreate runs the subclass override, which for AppDatabaseHelper
     * creates the empty target tables. Each old table is then read, reshaped, inserted and dropped
     * in turn. NotificationValue is not renamed and is read in place.
     */
    private void recreateAllTables(SQLiteDatabase db) {
        renameTable(db, "Preference", "Preference" + "_tmp");
        renameTable(db, "Notification", "Notification" + "_tmp");
        renameTable(db, "AppearancePreference", "AppearancePreference" + "_tmp");
        renameTable(db, "Signatures", "Signatures" + "_tmp");
        renameTable(db, "ExternalFonts", "ExternalFonts" + "_tmp");
        renameTable(db, "Metadata", "Metadata" + "_tmp");

        onCreate(db);

        ContentValues values = new ContentValues();

        copyColumns(db,
                "Preference" + "_tmp", new String[]{"_key", "_type", "_value"},
                "Preferences", new String[]{"_key", "_type", "_value"});
        dropTable(db, "Preference" + "_tmp");

        // Map the old notification ids to notification source names
        Cursor cursor = db.query("Notification" + "_tmp", null, null, null, null, null, null);
        SparseArray<String> notificationMappings = new SparseArray<>();
        while (cursor.moveToNext()) {
            String name = null;
            int id = cursor.getInt(0);
            switch (cursor.getInt(2)) {
                case 1:
                    name = "_default";
                    break;
                case 2:
                    name = "_error";
                    break;
                case 3:
                    name = "_delivered";
                    break;
                case 4:
                    name = cursor.getString(1);
                    break;
                case 5:
                    name = "_private";
                    break;
                case 6:
                    name = "_reminder";
                    break;
                default:
                    break;
            }
            notificationMappings.put(id, name);
        }
        cursor.close();

        dropTable(db, "Notification" + "_tmp");

        // Rows are read by index as notificationId, _key, _type and _value, the column order the
        // NotificationValue rebuild in convertValueTypes gives. An id absent from the mapping
        // yields a null source.
        cursor = db.query("NotificationValue", null, null, null, null, null, "notificationId");
        values.clear();
        while (cursor.moveToNext()) {
            values.put("notificationSource", notificationMappings.get(cursor.getInt(0)));
            values.put("_key", cursor.getString(1));
            values.put("_type", cursor.getInt(2));
            values.put("_value", cursor.getString(3));
            db.insert("Notifications", null, values);
        }
        cursor.close();

        dropTable(db, "NotificationValue");

        // The old address becomes appearanceSource. Afterward null addresses become _default and
        // _popupKey becomes _popup.
        copyColumns(db,
                "AppearancePreference" + "_tmp", new String[]{"address", "_key", "_type", "_value"},
                "Appearances", new String[]{"appearanceSource", "_key", "_type", "_value"});
        dropTable(db, "AppearancePreference" + "_tmp");
        values.clear();
        values.put("appearanceSource", "_default");
        db.update("Appearances", values, "appearanceSource IS NULL", null);
        // values holds only appearanceSource, so this put replaces the previous value before the
        // second update.
        values.put("appearanceSource", "_popup");
        db.update("Appearances", values, "appearanceSource=?", toStringArray("_popupKey"));

        // Each old signature row (address, signature) becomes _key and _value with type 5, the
        // String code.
        cursor = db.query("Signatures" + "_tmp", null, null, null, null, null, null);
        values.clear();
        values.put("_type", 5);
        while (cursor.moveToNext()) {
            values.put("_key", cursor.getString(0));
            values.put("_value", cursor.getString(1));
            db.insert("Signatures", null, values);
        }
        cursor.close();

        dropTable(db, "Signatures" + "_tmp");

        // Each old font row (packageName, fontName, fontFile) becomes two rows sharing fontName.
        // Example: (p, Sans, s.ttf) gives (Sans, packageName, p) and (Sans, fontFile, s.ttf).
        cursor = db.query("ExternalFonts" + "_tmp", null, null, null, null, null, null);
        values.clear();
        values.put("_type", 5);
        while (cursor.moveToNext()) {
            values.put("fontName", cursor.getString(1));
            values.put("_key", "packageName");
            values.put("_value", cursor.getString(0));
            db.insert("ExternalFonts", null, values);
            values.put("_key", "fontFile");
            values.put("_value", cursor.getString(2));
            db.insert("ExternalFonts", null, values);
        }
        cursor.close();

        dropTable(db, "ExternalFonts" + "_tmp");

        // metadataId becomes _key and metadataValue becomes _value, both read as ints, with type
        // 1, the Integer code.
        cursor = db.query("Metadata" + "_tmp", null, null, null, null, null, null, null);
        values.clear();
        values.put("_type", 1);
        while (cursor.moveToNext()) {
            values.put("_key", cursor.getInt(0));
            values.put("_value", cursor.getInt(1));
            db.insert("Metadata", null, values);
        }
        cursor.close();

        dropTable(db, "Metadata" + "_tmp");
    }

    /**
     * Renames one key explicitly, then removes the default_ prefix from every Appearances key that
     * has it. substring(8) cuts exactly the eight characters of default_, so
     * default_message_textSize becomes message_textSize.
     */
    private static void normalizeAppearanceKeys(SQLiteDatabase db) {
        updateRow(db, "Appearances", "_key", "conversation_senderTextFontFamily", "conversation_senderTextFamily");
        // Strip the "default_" prefix from the appearance keys
        Cursor cursor = db.query(
                "Appearances",
                new String[]{"_key"},
                "_key LIKE ?",
                toStringArray("default_%"),
                null,
                null,
                null);
        try {
            while (cursor.moveToNext()) {
                String key = cursor.getString(0);
                updateRow(db, "Appearances", "_key", key, key.substring(8));
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Rewrites the text TRUE and FALSE in _value to 1 and 0. The loop reads exactly the first
     * three table names, so callers must pass at least three; the only caller passes three.
     */
    @Deprecated
    private static void convertBooleanValues(SQLiteDatabase db, String... tables) {
        ContentValues trueValues = new ContentValues();
        trueValues.put("_value", 1);
        ContentValues falseValues = new ContentValues();
        falseValues.put("_value", 0);
        for (int i = 0; i < 3; i++) {
            String table = tables[i];
            db.update(table, trueValues, "_value = ?", toStringArray("TRUE"));
            db.update(table, falseValues, "_value = ?", toStringArray("FALSE"));
        }
    }

    /**
     * Works only on the legacy Preference table, so it belongs in steps before version 22.
     */
    @Deprecated
    private static void renamePreferenceKey(SQLiteDatabase db, String oldKey, String newKey) {
        updateRow(db, "Preference", "_key", oldKey, newKey);
    }

    /**
     * Deletes every Preference row whose _key is one of keys; no value is converted or kept.
     */
    @Deprecated
    private static void convertBooleanPreferences(SQLiteDatabase db, String... keys) {
        deleteRows(db, "Preference", "_key", keys);
    }
}
