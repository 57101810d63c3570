/*
 * Fills the local ContactCache table with one row per phone number of each contact in the device
 * contacts provider. The clear action empties the table and always refills it; the plain action
 * refills only when the table is empty. The MessageRepository lock is held while the table is
 * checked or cleared, released while the contacts provider is queried, and taken again for one
 * transaction that inserts all rows. Afterwards, the in-memory ContactLookup caches are emptied
 * and a local broadcast announces that contacts are available.
 */
package com.valnelin.sms.service;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.ActivityCompat;


import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageSchema;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.DatabaseHelper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;

/**
 * This is a background service which preloads all contacts with phone numbers
 * into the local ContactCache table.
 */
public final class ContactsPreloaderService extends IntentService implements MessageSchema{

	public ContactsPreloaderService() {
		super("ContactsPreloader");
	}

	public static void startPreload(Context context) {
		final Intent intent = new Intent(context, ContactsPreloaderService.class);
		intent.setAction(ACTION_CONTACTS_LOADER_PRELOAD);
		context.startService(intent);
	}

	public static void startClearAndPreload(Context context) {
		final Intent intent = new Intent(context, ContactsPreloaderService.class);
		intent.setAction(ACTION_CONTACTS_LOADER_CLEAR_AND_PRELOAD);
		context.startService(intent);
	}

	private static final String ACTION_CONTACTS_LOADER_PRELOAD = "com.valnelin.sms.ACTION_CONTACTS_LOADER_PRELOAD";
	private static final String ACTION_CONTACTS_LOADER_CLEAR_AND_PRELOAD = "com.valnelin.sms.ACTION_CONTACTS_LOADER_CLEAR_AND_PRELOAD";

	@Override
    protected final void onHandleIntent(Intent intent) {
        final Context context = this;
        // Without READ_CONTACTS it returns before touching the table, so no clearing, cache
        // eviction or broadcast happens.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // abort without contacts permission
            return;
        }

        final MessageRepository messageRepo = MessageRepository.ensureLockState();
        boolean freshInstall;
        {
            try {
                SQLiteDatabase database = messageRepo.acquire().getDatabase();
                if (ACTION_CONTACTS_LOADER_CLEAR_AND_PRELOAD.equals(intent.getAction())) {
                    database.delete("ContactCache", null, null);
                    freshInstall = true;
                } else {
                    Cursor countCursor = database.query("ContactCache", new String[]{"COUNT(_id)"}, null, null, null, null, null);
                    try { // close countCursor on out-of-memory error
                        // freshInstall is true when the count query returns no row or a count of
                        // 0, so a table that already has rows is left as it is.
                        freshInstall = !countCursor.moveToNext() || countCursor.getInt(0) == 0;
                    } finally {
                        countCursor.close();
                    }
                }
            } finally {
                messageRepo.release();
            }
        }

        final ContentResolver resolver = context.getContentResolver();
        if (freshInstall) {
            Collection<ContentValues> values = new LinkedList<ContentValues>();
            final Cursor contactCursor = resolver.query(ContactLookup.CONTACTS_URI, ContactLookup.CONTACT_PROJECTION,
                    "has_phone_number=1", null,
                    "sort_key ASC");
            // A null cursor from the contacts provider ends the run before the caches are evicted
            // or the broadcast is sent; a cleared table then stays empty.
            if (null == contactCursor) {
                // abort
                return;
            }
            try { // close contactCursor on out-of-memory error
                // One ContentValues object is reused for every contact and number; each row is
                // stored as a copy, so later puts do not change rows already collected.
                ContentValues contactValues = new ContentValues();
                while (contactCursor.moveToNext()) {
                    final long contactId = contactCursor.getLong(0);
                    contactValues.put("_id", contactId);
                    String name = contactCursor.getString(1);
                    // Contacts with a null name add no rows, even though their _id has already
                    // been put.
                    if (name != null) {
                        contactValues.put("display_name", name);
                        // lookup holds the name in upper case for the default locale.
                        final String lookupName = name.toUpperCase(Locale.getDefault());
                        contactValues.put("lookup", lookupName);

                        final AppPreferences appPreferences = AppPreferences.getInstance();
                        final String selectSql;
                        if (appPreferences.getBooleanPreference("showOnlyContactsWithMobile")) {
                            // The unbalanced parentheses are written to pair with the parentheses
                            // the selection is placed inside, giving "(contact_id = ?) AND (data2
                            // = 2 OR data2 = 17 OR data2 = 6)" and keeping only numbers with those
                            // data2 values.
                            selectSql = "contact_id = ?) AND (data2 = 2 OR data2 = 17 OR data2 = 6";
                        } else {
                            selectSql = "contact_id = ?";
                        }

                        final Cursor numberCursor = resolver.query(ContactLookup.PHONE_URI,
                                ContactLookup.DATA_PROJECTION, selectSql,
                                DatabaseHelper.toStringArray(contactId),
                                null);
                        if (null != numberCursor) {
                            try { // close numberCursor on out-of-memory error
                                while (numberCursor.moveToNext()) {
                                    contactValues.put("address", numberCursor.getString(0));
                                    // One row is made per number, so a contact with three numbers
                                    // gives three rows that share the same _id and name.
                                    values.add(new ContentValues(contactValues));
                                }
                            } finally {
                                numberCursor.close();
                            }
                        }
                    }
                }
            }
            finally {
                contactCursor.close();
            }

            // All inserts run in one transaction, so the rows are committed together. If an
            // exception escapes the loop, endTransaction runs without setTransactionSuccessful and
            // the inserts are rolled back; the lock is then released in the same finally block.
            final SQLiteDatabase database = messageRepo.acquire().getDatabase();
            try {
                database.beginTransaction();
                for (ContentValues contentValues : values) {
                    database.insert("ContactCache", null, contentValues);
                }
                database.setTransactionSuccessful();
            }
            finally {
                database.endTransaction();
                messageRepo.release();
            }
        }

        // clear the in-memory contact lookup caches
        ContactLookup lookup = ContactLookup.getInstance();
        // Both caches are emptied even when no refill took place.
        lookup.cache.byId.evictAll();
        lookup.cache.byNumber.evictAll();

        MessageUtils.sendLocalBroadcast(this,
                new Intent("com.valnelin.sms.NOTIFY_CONTACTS_AVAILABLE"));
    }

}
