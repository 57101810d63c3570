package com.valnelin.sms.activity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import com.android.providers.telephony.SmsMmsProvider;
import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.fonts.StorageDirs;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.thread.AsyncExecutorService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {

    @Before
    public void beTheDefaultSmsApp() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestHost.app().getPackageName());
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void endProcess() {
        TestHost.endProcess();
    }

    private static BackupRestoreActivity open() {
        return Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
    }

    private static void awaitFinished(BackupRestoreActivity screen) throws Exception {
        TestHost.await(() -> screen.isFinishing() && TestHost.tasksRunning() == 0,
                AsyncExecutorService.class, AndroidUpdaterService.class);
    }

    /** Waits for the screen's dialog under this tag, then presses its OK. */
    private static void confirm(BackupRestoreActivity screen, String tag) throws Exception {
        TestHost.await(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null, AsyncExecutorService.class);
        final DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File backUp() throws Exception {
        final BackupRestoreActivity screen = open();
        screen.findViewById(R.id.button).performClick();
        awaitFinished(screen);
        final String[] files = StorageDirs.getBackupsDir().list(BackupFilenameFilter.getInstance());
        assertEquals(1, files.length);
        return new File(StorageDirs.getBackupsDir(), files[0]);
    }

    /** Restores the named backup, replacing the messages or appending to them. */
    private static BackupRestoreActivity restore(String name, boolean append) throws Exception {
        final BackupRestoreActivity screen = open();
        screen.findViewById(R.id.radioButtonRestore).performClick();
        final Spinner files = (Spinner) screen.findViewById(R.id.spinner);
        for (int i = 0; i < files.getCount(); i++) {
            if (name.equals(files.getItemAtPosition(i))) {
                files.setSelection(i);
            }
        }
        if (append) {
            screen.findViewById(R.id.append).performClick();
        }
        screen.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (!append) {
            confirm(screen, "com.valnelin.DIALOG_QUESTION");
        }
        return screen;
    }

    /** Each message as address|date|type|body|folder of its thread, in date order. */
    private static List<String> messages() {
        final List<String> rows = new ArrayList<>();
        final Cursor cursor = TestHost.store().getDatabase().rawQuery("SELECT m.address, m.date, m.type, m.body, c.folder"
                + " FROM Message m JOIN Conversation c ON m.conversationId=c._id ORDER BY m.date", null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + "|" + cursor.getLong(1) + "|" + cursor.getInt(2) + "|" + cursor.getString(3)
                    + "|" + cursor.getInt(4));
        }
        cursor.close();
        return rows;
    }

    private static void message(String address, String body, long date, int type) {
        final SmsItem sms = new SmsItem();
        sms.address = address;
        sms.setBody(body);
        sms.date = date;
        sms.type = type;
        sms.read = true;
        TestHost.store().saveSms(sms, 128);
    }

    @Test
    public void backupOfThreeThreadsRestoresTheirMessagesAndFolders() throws Exception {
        message("+15550000001", "Lunch at noon?", 1000, 1);
        message("+15550000001", "Yes & <soon>", 2000, 2);
        message("+15550000002", "Thanks!", 3000, 1);
        message("+15550000003", "Archived one", 4000, 1);
        TestHost.store().setConversationFolder(TestHost.store().findOrCreateConversation("+15550000003", 0), 2);
        final List<String> before = messages();

        final File backup = backUp();
        TestHost.store().resetHelper();
        assertTrue(messages().isEmpty());

        Robolectric.buildContentProvider(SmsMmsProvider.class).create("sms;mms");
        final List<Intent> events = new ArrayList<>();
        MessageUtils.registerReceiver(TestHost.app(), new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        });
        final BackupRestoreActivity screen = restore(backup.getName(), false);
        confirm(screen, "com.valnelin.DIALOG_LIST_VIEW");
        awaitFinished(screen);
        assertEquals(before, messages());
        assertTrue(backup.exists());
        assertEquals(32, events.get(0).getIntExtra("com.valnelin.sms.EXTRA_BROADCAST_TYPE", 0));
        final Cursor system = TestHost.app().getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
        assertEquals(4, system.getCount());
        system.close();
    }
}
