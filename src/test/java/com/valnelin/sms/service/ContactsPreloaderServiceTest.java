/*
 * Checks that the contact preload copies contacts into the ContactCache table and then broadcasts
 * the availability action. Contacts are inserted into a registered contacts provider with
 * READ_CONTACTS granted. A receiver for the announcement action marks when the preload has
 * finished.
 */
package com.valnelin.sms.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.util.MessageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContactsPreloaderServiceTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    @Test
    public void preloadFillsTheContactCacheAndAnnouncesIt() throws Exception {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        TestHost.contact("Ann Lee", "+15550000081", "+15550000082");
        TestHost.contact("No Number");
        // The receiver sets this flag, so the wait below ends only once the announcement has been
        // broadcast.
        final AtomicBoolean announced = new AtomicBoolean();
        MessageUtils.registerReceiverWithFilter(TestHost.app(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.set(true);
            }
        }, new IntentFilter("com.valnelin.sms.NOTIFY_CONTACTS_AVAILABLE"));

        ContactsPreloaderService.startPreload(TestHost.app());
        TestHost.await(announced::get, ContactsPreloaderService.class);
        // The cache holds one row per phone number. Ann Lee's two numbers give two rows, each with
        // the lookup key in upper case, while a contact with no number gives none.
        assertEquals(2, TestHost.count("SELECT COUNT(*) FROM ContactCache WHERE display_name='Ann Lee' AND lookup='ANN LEE'"));
        assertEquals(0, TestHost.count("SELECT COUNT(*) FROM ContactCache WHERE display_name='No Number'"));
    }
}
