/*
 * Database helper base for the file "smartsms.db" at schema version 30. Its create and upgrade
 * hooks do nothing. It offers static helpers that rewrite or delete rows matched on a single
 * column value.
 */
package com.valnelin.sms.fonts;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valnelin.utils.DatabaseHelper;

public abstract class SmsDatabase extends DatabaseHelper {

	protected SmsDatabase(Context context) {
		super(context, "smartsms.db", 30);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Do nothing
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Do nothing
	}

	/**
	 * Rewrites every row whose column equals oldValue, binding the value as a selection argument.
	 */
	protected static void updateRow(SQLiteDatabase db, String table, String column, String oldValue, String newValue) {
		ContentValues values = new ContentValues();
		values.put(column, newValue);
		db.update(table, values, column + " = ?", toStringArray(new Object[]{oldValue}));
	}

	/**
	 * Runs one delete per value, reusing the one-element argument array. With no values, nothing
	 * is deleted.
	 */
	protected static void deleteRows(SQLiteDatabase db, String table, String column, String... values) {
		String[] restrictions = new String[1];
            for (String value : values) {
                restrictions[0] = value;
                db.delete(table, column + " = ?", toStringArray((Object[]) restrictions));
            }
	}
}
