/*
 * Loads the contact cache table after giving the contact preloader time to fill it. onPreExecute
 * registers a receiver for NOTIFY_CONTACTS_AVAILABLE and starts ContactsPreloaderService;
 * doInBackground waits on receiverFlag, then queries ContactCache under the repository lock;
 * onPostExecute hands the cursor to onContactsLoaded. receiverFlag is shared between the receiver
 * callback and the background thread.
 */
package com.valnelin.sms.util;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.Sync;

import com.valnelin.app.BaseActivity;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageSchema;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.service.ContactsPreloaderService;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.utils.SmartTask;

import java.util.Locale;

public abstract class ContactCacheLoader extends SmartTask implements MessageSchema {
    /**
     * Used as the context for the receiver, the permission check and starting the preloader.
     */
    final BaseActivity owner;
    final BroadcastReceiver contactsReceiver;

    final Sync.Latch receiverFlag = new Sync.Latch();

    @Override
    public void onPostExecute(final Object result) {
        // The result is the unfiltered cursor returned by queryContacts in doInBackground.
        onContactsLoaded((Cursor) result);
    }

    @Override
    protected final Object doInBackground() {

        // The query waits for the preloader's NOTIFY_CONTACTS_AVAILABLE, at most 10 s. Without the
        // contacts permission the preloader sends none, and the cache is read at once. The latch
        // is then reset for the next run, and the receiver is unregistered before the query.
        if (PlatformCompat.getInstance().hasPermission(owner, Manifest.permission.READ_CONTACTS)) {
            this.receiverFlag.await(10000);
        }
        this.receiverFlag.reset();

        MessageUtils.unregisterReceiver(owner, contactsReceiver);

        // A null lookup string adds no WHERE clause, so every cached row is returned.
        return queryContacts((String)null);
    }

    public ContactCacheLoader(final BaseActivity owner) {
        this.owner = owner;

        contactsReceiver = new BroadcastReceiver(){
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if("com.valnelin.sms.NOTIFY_CONTACTS_AVAILABLE".equals(action)) {
                    receiverFlag.signal(true);
                }
            }
        };
    }

    @Override
    protected final void onPreExecute() {
        MessageUtils.registerReceiverWithFilter(owner, contactsReceiver,
            new IntentFilter("com.valnelin.sms.NOTIFY_CONTACTS_AVAILABLE"));

        ContactsPreloaderService.startPreload(owner);
    }

    public final Cursor queryContacts(final String contactLookupString) {
        // The lock is released once the query returns; the cursor is then read after the lock is
        // released.
        final MessageRepository dataLock = MessageRepository.ensureLockState();

        final MessageStore store = dataLock.acquire();
        final SQLiteDatabase database = store.getDatabase();
        try {
            return queryContactsInDatabase(database, contactLookupString, null);
        } finally {
            dataLock.release();
        }
    }

    public Cursor queryContactsInDatabase(final SQLiteDatabase database, final String contactLookupString, String groupBy) {
        String where = null;
        String[] whereArgs = null;
        if (contactLookupString != null) {
            whereArgs = new String[2];

            where = "lookup LIKE ? OR address LIKE ?";
            // For "ann" the lookup column is matched with "%ANN%" and the address with "%ann%";
            // rows are ordered by display_name.
            whereArgs[0] = '%' + contactLookupString.toUpperCase(Locale.getDefault()) + '%';
            whereArgs[1] = '%' + contactLookupString + '%';
        }

        return database.query("ContactCache", CONTACT_CACHE_COLUMNS,
                where, whereArgs, groupBy, null, "display_name");
    }

    public void onContactsLoaded(final Cursor cursor) {
        // Subclasses override this to receive the cursor after the task completes.
        owner.isFinishing();
    }
}
