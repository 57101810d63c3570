package com.valnelin.sms.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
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

    private static void contact(String name, String... numbers) {
        final ContentResolver resolver = TestHost.app().getContentResolver();
        final ContentValues values = new ContentValues();
        values.put("display_name", name);
        final long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, values));
        for (String number : numbers) {
            values.clear();
            values.put("contact_id", id);
            values.put("data1", number);
            resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        }
    }

    @Test
    public void preloadFillsTheContactCacheAndAnnouncesIt() throws Exception {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        contact("Ann Lee", "+15550000081", "+15550000082");
        contact("No Number");
        final AtomicBoolean announced = new AtomicBoolean();
        MessageUtils.registerReceiverWithFilter(TestHost.app(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.set(true);
            }
        }, new IntentFilter("com.valnelin.sms.NOTIFY_CONTACTS_AVAILABLE"));

        ContactsPreloaderService.startPreload(TestHost.app());
        TestHost.await(announced::get, ContactsPreloaderService.class);
        assertEquals(2, TestHost.count("SELECT COUNT(*) FROM ContactCache WHERE display_name='Ann Lee' AND lookup='ANN LEE'"));
        assertEquals(0, TestHost.count("SELECT COUNT(*) FROM ContactCache WHERE display_name='No Number'"));
    }
}
