/*
 * Exercises the backup and restore screen end to end. Tests fill the app's message store through
 * TestHost and press the screen's buttons. TestHost.await then runs the started services and
 * background tasks until the screen finishes. Afterwards the tests compare the store's rows, the
 * backup files and the preferences with what came before. Each test starts as a new process with
 * the app as default SMS app, contacts, SMS and storage permissions granted, and no exported
 * settings or backup files.
 */
package com.valnelin.sms.activity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.android.providers.telephony.SmsMmsProvider;
import com.valnelin.locker.SmartLockerActivity;
import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.StorageDirs;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.thread.AsyncExecutorService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {

    @Before
    public void beTheDefaultSmsApp() {
        TestHost.endProcess();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestHost.app().getPackageName());
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(StorageDirs.getConfigsDir(), "settings.xml").delete();
        // Only plain files in the backups folder are deleted; folders stay.
        for (File file : StorageDirs.getBackupsDir().listFiles(File::isFile)) {
            file.delete();
        }
    }

    @After
    public void endProcess() {
        TestHost.endProcess();
    }

    private static BackupRestoreActivity open() {
        return Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
    }

    /**
     * Finishing is not enough, because a restore can still be writing. The condition also waits
     * for AsyncExecutorService's running count to reach zero before the test reads the store. Only
     * AsyncExecutorService and AndroidUpdaterService starts are run.
     */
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

    /**
     * The screen opens in the mode where its main button makes a backup. Exactly one backup file
     * must exist afterwards, so callers need an empty backups folder.
     */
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
        // Every item equal to name is selected; if none matches, the spinner keeps its first
        // selection.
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
        // Only a replacing restore asks the replace question here; an appending one goes on
        // without it.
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

    @Test
    public void backupOfThreeThreadsRestoresTheirMessagesAndFolders() throws Exception {
        TestHost.saveSms("+15550000001", "Lunch at noon?", 1000, 1, true);
        // The body holds characters that are special in XML, so the round trip covers them.
        TestHost.saveSms("+15550000001", "Yes & <soon>", 2000, 2, true);
        TestHost.saveSms("+15550000002", "Thanks!", 3000, 1, true);
        TestHost.saveSms("+15550000003", "Archived one", 4000, 1, true);
        // The third address's thread is moved to folder 2, so the restore must bring back folders
        // as well as messages.
        TestHost.store().setConversationFolder(TestHost.store().findOrCreateConversation("+15550000003", 0), 2);
        final List<String> before = messages();
        final ConversationListActivity main = ConversationListActivityTest.start();
        shadowOf(main).clickMenuItem(R.id.menu_backup);
        // The main screen starts the backup screen for a result with request code 4.
        assertEquals(4, ConversationListActivityTest.started(main, BackupRestoreActivity.class).requestCode);

        final File backup = backUp();
        TestHost.store().resetHelper();
        assertTrue(messages().isEmpty());

        // The system SMS provider is created only now, so it is empty before the restore, and its
        // count afterwards is what the restore wrote there.
        Robolectric.buildContentProvider(SmsMmsProvider.class).create("sms;mms");
        final List<Intent> events = new ArrayList<>();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        };
        // The receiver registered through MessageUtils is later removed through
        // LocalBroadcastManager, and it collects the app's local broadcasts during the restore.
        MessageUtils.registerReceiver(TestHost.app(), receiver);
        final BackupRestoreActivity screen = restore(backup.getName(), false);
        // A replacing restore asks twice: the question confirmed inside restore, then this list
        // dialog.
        confirm(screen, "com.valnelin.DIALOG_LIST_VIEW");
        awaitFinished(screen);
        assertEquals(before, messages());
        assertTrue(backup.exists());
        LocalBroadcastManager.getInstance(TestHost.app()).unregisterReceiver(receiver);
        assertEquals(32, events.get(0).getIntExtra("com.valnelin.sms.EXTRA_BROADCAST_TYPE", 0));
        final Cursor system = TestHost.app().getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
        assertEquals(4, system.getCount());
        system.close();
    }

    @Test
    public void backupsAreListedNewestFirstAndOneCanBeDeleted() throws Exception {
        // The files are empty, and only their names matter for the listing.
        new FileOutputStream(new File(StorageDirs.getBackupsDir(), "20000101-1200.xml")).close();
        new FileOutputStream(new File(StorageDirs.getBackupsDir(), "20000102-1200.xml")).close();
        final BackupRestoreActivity screen = open();
        screen.findViewById(R.id.radioButtonRestore).performClick();
        final Spinner files = (Spinner) screen.findViewById(R.id.spinner);
        // The newer name comes first in the spinner.
        assertEquals("20000102-1200.xml", files.getItemAtPosition(0));
        assertEquals(2, files.getCount());

        // Delete acts on the selected item, which after opening is the first one.
        screen.findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm(screen, "com.valnelin.DIALOG_QUESTION");
        assertFalse(new File(StorageDirs.getBackupsDir(), "20000102-1200.xml").exists());
        assertEquals("20000101-1200.xml", files.getItemAtPosition(0));
        assertEquals(1, files.getCount());
    }

    @Test
    public void keepLastLeavesTheTenNewestBackups() throws Exception {
        // i runs from 0 to 9, so ten names sort in the order of i, and the name with i = 0 is the
        // oldest.
        for (int i = 0; i < 10; i++) {
            new FileOutputStream(new File(StorageDirs.getBackupsDir(), "2000010" + i + "-1200.xml")).close();
        }
        final BackupRestoreActivity screen = open();
        // With keepLast checked, the new backup makes eleven files and the oldest is removed,
        // which leaves the nine newer old files plus the new one.
        screen.findViewById(R.id.keepLast).performClick();
        screen.findViewById(R.id.button).performClick();
        awaitFinished(screen);
        final List<String> files = Arrays.asList(StorageDirs.getBackupsDir().list(BackupFilenameFilter.getInstance()));
        assertEquals(10, files.size());
        assertFalse(files.contains("20000100-1200.xml"));
    }

    @Test
    public void privateThreadsAreBackedUpOnlyAfterTheirPin() throws Exception {
        TestHost.saveSms("+15550000001", "Plain", 1000, 1, true);
        TestHost.saveSms("+15550000009", "Secret", 2000, 1, true);
        // The conversation in folder 1 is the one left out of the first backup below.
        TestHost.store().setConversationFolder(TestHost.store().findOrCreateConversation("+15550000009", 0), 1);
        // A stored private password and the secondary lock flag make checking the private box ask
        // for the lock screen.
        AppPreferences.getInstance().getPreferences("Preferences").newEditor()
                .setEncodedString("encryptedPrivatePassword", "1234").commit();
        AppPreferences.getInstance().secondaryLockEnabled = true;
        File backup = backUp();
        assertFalse(new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains("Secret"));
        // Deleting this backup leaves the next one as the only file, which the listFiles index 0
        // below relies on.
        backup.delete();

        final BackupRestoreActivity screen = open();
        final CheckBox privateBox = (CheckBox) screen.findViewById(R.id.privatebox);
        privateBox.performClick();
        final Intent lock = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SmartLockerActivity.class.getName(), lock.getComponent().getClassName());
        // A cancelled lock screen leaves the private box unchecked.
        shadowOf(screen).receiveResult(lock, Activity.RESULT_CANCELED, null);
        assertFalse(privateBox.isChecked());

        privateBox.performClick();
        // An OK result from the lock screen keeps the box checked, so this backup includes the
        // private thread.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        screen.findViewById(R.id.button).performClick();
        awaitFinished(screen);
        backup = StorageDirs.getBackupsDir().listFiles(File::isFile)[0];
        // The private message carries its folder attribute, and its body follows as CDATA on the
        // next tab-indented line.
        assertTrue(new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains("folder=\"1\">\n\t<![CDATA[Secret]]>"));
    }

    @Test
    public void appendKeepsTheCurrentMessagesInTheSameThread() throws Exception {
        TestHost.saveSms("+15550000001", "Backed up", 1000, 1, true);
        final File backup = backUp();
        // The store is reset after the backup, and a later message is saved to the same address.
        TestHost.store().resetHelper();
        TestHost.saveSms("+15550000001", "Came later", 2000, 1, true);

        final BackupRestoreActivity screen = restore(backup.getName(), true);
        confirm(screen, "com.valnelin.DIALOG_LIST_VIEW");
        awaitFinished(screen);
        assertEquals(Arrays.asList("+15550000001|1000|1|Backed up|0", "+15550000001|2000|1|Came later|0"), messages());
        // Appending merges the restored message into the existing conversation, so one
        // Conversation row remains.
        assertEquals(1, TestHost.count("SELECT COUNT(*) FROM Conversation"));
    }

    @Test
    public void fileThatIsNotABackupIsSkippedOrRefused() throws Exception {
        TestHost.saveSms("+15550000001", "Stays", 1000, 1, true);
        final List<String> before = messages();
        // notes.txt does not match the backup filename filter, so the spinner lists only
        // broken.xml.
        new FileOutputStream(new File(StorageDirs.getBackupsDir(), "notes.txt")).close();
        final FileOutputStream broken = new FileOutputStream(new File(StorageDirs.getBackupsDir(), "broken.xml"));
        broken.write("not a backup".getBytes("UTF-8"));
        broken.close();

        // An appending restore is used, so no replace question stands between the click and the
        // reading of the file.
        final BackupRestoreActivity screen = restore("broken.xml", true);
        final Spinner files = (Spinner) screen.findViewById(R.id.spinner);
        assertEquals(1, files.getCount());
        // A file that is not a backup ends in a warning dialog, while the screen stays open and
        // the store is unchanged.
        TestHost.await(() -> screen.getSupportFragmentManager().findFragmentByTag("com.valnelin.DIALOG_WARNING") != null
                && TestHost.tasksRunning() == 0, AsyncExecutorService.class);
        assertFalse(screen.isFinishing());
        assertEquals(before, messages());
    }

    @Test
    public void restoreNeedsTheDefaultSmsAppAndBackupsTheStorage() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        // With another app as default SMS app, the restore option is disabled and a toast gives
        // the reason.
        assertFalse(open().findViewById(R.id.radioButtonRestore).isEnabled());
        assertEquals(TestHost.app().getString(R.string.backup_cannot_restore), ShadowToast.getTextOfLatestToast());

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestHost.app().getPackageName());
        // Without storage permission the main button is disabled, and restore mode makes the
        // delete button invisible.
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final BackupRestoreActivity screen = open();
        assertFalse(screen.findViewById(R.id.button).isEnabled());
        screen.findViewById(R.id.radioButtonRestore).performClick();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void exportedSettingsComeBackOnImport() throws Exception {
        final AppPreferences settings = AppPreferences.getInstance();
        settings.getPreferences("Preferences").edit().putBoolean("deleteOldMessages", true).putInt("deleteOldMessagesLimit", 50).commit();
        final BackupRestoreActivity screen = open();
        shadowOf(screen).clickMenuItem(R.id.menu_backup);
        // Exporting writes settings.xml to the configs folder, and the values are then changed so
        // the import has something to bring back.
        TestHost.await(() -> new File(StorageDirs.getConfigsDir(), "settings.xml").exists());

        settings.getPreferences("Preferences").edit().putBoolean("deleteOldMessages", false).putInt("deleteOldMessagesLimit", 7).commit();
        shadowOf(screen).clickMenuItem(R.id.menu_restore);
        // Killed processes are cleared first, so wasKilled reports only a kill that the import
        // causes.
        ShadowProcess.clearKilledProcesses();
        confirm(screen, "com.valnelin.DIALOG_QUESTION");
        // The settings import ends by killing the app's own process, and the wait is for that
        // kill.
        TestHost.await(() -> ShadowProcess.wasKilled(Process.myPid()));
        // Read after the kill, the preferences hold the exported 50 and true, not the changed 7
        // and false.
        assertEquals(50, settings.getIntPreference("deleteOldMessagesLimit"));
        assertTrue(settings.getBooleanPreference("deleteOldMessages"));
    }
}
