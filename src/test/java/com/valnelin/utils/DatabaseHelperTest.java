/*
 * Tests DatabaseHelper's table builders. Version 1 creates Contact with an id and a name. Opening
 * the same file at version 2 runs onUpgrade, which rebuilds the table while keeping its rows: the
 * old name goes into a new title column, and a new starred column is filled with 0. The test
 * writes a row through the first helper, closes it, then reads the row back through a second
 * helper at the higher version.
 */
package com.valnelin.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    static class ContactDatabase extends DatabaseHelper {
        ContactDatabase(Context context, int version) {
            super(context, "contacts.db", version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable("Contact").addIdColumn().addColumn("name", "TEXT").execute(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // In each two-argument addColumn, the first argument is the source for the new column.
            // "name" copies the old values into title, and the literal "0" fills starred for
            // existing rows.
            rebuildTable("Contact").addIdColumn().addColumn("name", "title", "TEXT").addColumn("0", "starred", "INTEGER").rebuild(db);
        }
    }

    @Test
    public void tableIsCreatedThenRebuiltKeepingItsRows() {
        final Context context = RuntimeEnvironment.getApplication();
        final ContactDatabase first = new ContactDatabase(context, 1);
        first.getWritableDatabase().execSQL("INSERT INTO Contact (name) VALUES (?)", DatabaseHelper.toStringArray("Ada"));
        // Closing the first helper before the second opens the same file makes the upgrade run on
        // open.
        first.close();

        final ContactDatabase second = new ContactDatabase(context, 2);
        // The first getReadableDatabase() at version 2 is what runs onUpgrade.
        try (Cursor cursor = second.getReadableDatabase().rawQuery("SELECT _id, title, starred FROM Contact", null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getCount());
            // The rebuilt row keeps its original id of 1.
            assertEquals(1, cursor.getLong(0));
            assertEquals("Ada", cursor.getString(1));
            assertEquals(0, cursor.getInt(2));
        }
        second.close();
    }
}
