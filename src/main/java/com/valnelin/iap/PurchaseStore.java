/*
 * Keeps purchased skus in a local SQLite database, opened writable once in the constructor and
 * held for the object's life. onCreate builds both tables at version 1. The reads count matching
 * rows, and addPurchase relies on sku being the primary key.
 */
package com.valnelin.iap;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.valnelin.utils.DatabaseHelper;

/**
 * The purchased skus as last loaded from the store (table purchased), and whether a load was
 * saved at all (metadata row _id 1 with value 1).
 */
final class PurchaseStore extends DatabaseHelper {

	public final SQLiteDatabase db;

	PurchaseStore(Context context) {
		super(context, "purchases.db", 1);
		// Opening the database here runs onCreate on first use, so both tables exist before any
		// query.
		this.db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable("purchased").addColumn("sku", "TEXT PRIMARY KEY").execute(db);
		createTable("metadata").addColumn("_id", "INTEGER PRIMARY KEY").addColumn("value", "INTEGER").execute(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	final boolean isInitialized() {
		// True only for the row with _id 1 whose value is exactly 1; any other value reads as not
		// saved.
		return DatabaseUtils.queryNumEntries(db, "metadata", "_id = 1 AND value = 1") > 0;
	}

	final boolean isPurchased(String sku) {
		return DatabaseUtils.queryNumEntries(db, "purchased", "sku = ?", new String[] { sku }) > 0;
	}

	final void addPurchase(String sku) {
		final ContentValues values = new ContentValues();
		values.put("sku", sku);
		// CONFLICT_IGNORE turns a repeated sku into a no-op instead of an error, so adding the
		// same sku twice leaves one row.
		db.insertWithOnConflict("purchased", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
}
