/*
 * Tests of the single-thread screen. The MessageListFragment inside MessageListActivity is opened
 * for a thread made with store(), then driven through its list, each message's popup menu, the
 * compose box and the activity menu. Sending goes to a shadow SmsManager, and radioReportsSent
 * plays the radio's answer by firing the sent PendingIntents. Every poll also passes
 * SendMessageSMSService.class to TestHost.await. Before any screen opens, setup makes the app the
 * default SMS app and installs the SMS service.
 */
package com.valnelin.sms.activity.core.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.valnelin.popup.MenuEntry;
import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.activity.core.MessageListActivity;
import com.valnelin.sms.activity.core.MultimediaMessageSlideShowActivity;
import com.valnelin.sms.data.Attachment;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MmsMessage;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.service.SendMessageSMSService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class MessageListFragmentTest {

    /**
     * Every message in these tests uses this address, so all of them land in one thread.
     */
    private static final String ADDRESS = "+15550001234";

    private ActivityController<MessageListActivity> screen;

    private MessageListFragment fragment;

    @Before
    public void beTheDefaultSmsApp() {
        // A store reopened by background work that outlived the test before is dropped.
        TestHost.endProcess();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestHost.app().getPackageName());
        TestHost.installSmsService();
    }

    @After
    public void endProcess() {
        // The draft test destroys the screen itself, so it is torn down here only if it is still
        // alive.
        if (!screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        TestHost.endProcess();
    }

    private static SmsItem store(int type, String body) {
        // Each message is dated one minute after the previous one. With 2 rows already saved, the
        // next gets 1700000000000 + 120000, so save order is display order.
        return TestHost.saveSms(ADDRESS, body, 1700000000000L + 60000L * TestHost.count("SELECT COUNT(*) FROM Message"), type, true);
    }

    private void open(long thread, int rows) throws Exception {
        // Opens the thread with the app's own conversation intent, then picks the
        // MessageListFragment among the activity's fragments.
        screen = Robolectric.buildActivity(MessageListActivity.class,
                ActivityLauncher.conversationIntent(TestHost.app(), thread)).setup();
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageListFragment) {
                fragment = (MessageListFragment) f;
            }
        }
        // The adapter fills later, so waiting for the expected row count avoids reading an empty
        // list.
        await(() -> fragment.adapter.getItemCount() == rows);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        TestHost.await(done, SendMessageSMSService.class);
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one.
        return fragment.listView.getChildAt(position - fragment.listView.getFirstVisiblePosition());
    }

    private String body(int position) {
        return ((TextView) row(position).findViewById(R.id.message)).getText().toString();
    }

    /** Taps the message, then the entry of its popup menu with the given title. */
    private void choose(int position, int title) {
        // The item click opens a ListPopupWindow of MenuEntry rows, and the entry is matched on
        // its title string resource id.
        fragment.listView.performItemClick(row(position), position, fragment.adapter.getItemId(position));
        final ListPopupWindow menu = shadowOf(TestHost.app()).getLatestListPopupWindow();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (((MenuEntry) menu.getListView().getItemAtPosition(i)).title == title) {
                menu.performItemClick(i);
                break;
            }
        }
        // Idling runs the chosen action's work and any UI update before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText editor() {
        return (EditText) fragment.getView().findViewById(R.id.editText);
    }

    /** The radio reports the last text sent, so the send queue moves on. */
    private static void radioReportsSent(String body) throws Exception {
        // Each part of a multipart send has its own sent intent, and firing all of them with
        // RESULT_OK completes the message.
        for (PendingIntent sent : shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents()) {
            sent.send(TestHost.app(), Activity.RESULT_OK, null);
        }
        // Type 2 is the type the tests save for outgoing messages, so the row turning 2 shows it
        // was marked sent.
        await(() -> TestHost.count("SELECT type FROM Message WHERE body=?", body) == 2);
    }

    /** What the SMS manager last sent, as "address: text". */
    private static String sent() {
        final ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // Null when nothing was sent; the parts are joined with no separator to rebuild the text.
        return sent == null ? null : sent.getDestinationAddress() + ": " + String.join("", sent.getParts());
    }

    @Test
    public void opensTheThreadWithItsMessagesInOrderAndStyledApart() throws Exception {
        final SmsItem received = store(1, "Are you coming?");
        store(2, "Yes, at eight");
        open(received.conversationId, 2);
        assertEquals("Are you coming?", body(0));
        assertEquals("Yes, at eight", body(1));
        // Only the type 2 row (outgoing) has a warning view; the received row has none.
        assertNull(row(0).findViewById(R.id.warning));
        assertNotNull(row(1).findViewById(R.id.warning));
    }

    @Test
    public void replyGoesToTheSmsManagerAndShowsInTheThread() throws Exception {
        final SmsItem received = store(1, "Are you coming?");
        open(received.conversationId, 1);
        editor().setText("On my way");
        fragment.getView().findViewById(R.id.send).performClick();
        // Both must hold: the SMS manager got the text, and the new row joined the thread.
        await(() -> (ADDRESS + ": On my way").equals(sent()) && fragment.adapter.getItemCount() == 2);
        assertEquals("On my way", body(1));
        radioReportsSent("On my way");
    }

    @Test
    public void draftIsSavedOnLeavingRestoredOnReturnAndDroppedWhenEmptied() throws Exception {
        final long thread = store(1, "Are you coming?").conversationId;
        open(thread, 1);
        editor().setText("Half a tho");
        // Leaving the screen saves the draft, and the store is polled because the save may finish
        // later.
        screen.pause().stop().destroy();
        await(() -> "Half a tho".equals(TestHost.store().getDraftBody(thread)));
        open(thread, 1);
        await(() -> "Half a tho".equals(editor().getText().toString()));
        // Emptying the box and leaving again deletes the draft, so getDraftBody returns null.
        editor().setText("");
        screen.pause().stop().destroy();
        await(() -> TestHost.store().getDraftBody(thread) == null);
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() throws Exception {
        open(store(1, "Code 4711").conversationId, 1);
        choose(0, R.string.action_copy_text);
        final ClipboardManager clipboard = (ClipboardManager) TestHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Code 4711", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deleteOffersUndoWhichBringsTheMessageBack() throws Exception {
        final SmsItem first = store(1, "Are you coming?");
        store(1, "Hello?");
        open(first.conversationId, 2);
        choose(0, R.string.action_delete);
        // Delete moves the message to folder -1 and keeps the row, which is what undo relies on.
        await(() -> TestHost.count("SELECT folder FROM Message WHERE _id=?", first.rowId) == -1);
        fragment.getView().findViewById(R.id.undobar_bottom).findViewById(R.id.undobar_button).performClick();
        // Undo returns the message to folder 0, and it shows first again as the older message.
        await(() -> TestHost.count("SELECT folder FROM Message WHERE _id=?", first.rowId) == 0
                && fragment.adapter.getItemCount() == 2);
        assertEquals("Are you coming?", body(0));
    }

    @Test
    public void starredMessageIsTheOnlyOneInTheStarredView() throws Exception {
        store(1, "Are you coming?");
        final SmsItem keep = store(1, "Meet at the station");
        open(keep.conversationId, 2);
        choose(1, R.string.action_star);
        // Starring sets flags to 1; the flagged menu item then narrows the thread to that one
        // message.
        await(() -> TestHost.count("SELECT flags FROM Message WHERE _id=?", keep.rowId) == 1);
        shadowOf(screen.get()).clickMenuItem(R.id.menu_flagged);
        await(() -> fragment.adapter.getItemCount() == 1);
        assertEquals("Meet at the station", body(0));
    }

    @Test
    public void failedMessageIsResentThroughTheSmsManager() throws Exception {
        // Type 5 is the failed state whose menu offers the resend entry.
        final SmsItem failed = store(5, "Did not go out");
        open(failed.conversationId, 1);
        choose(0, R.string.action_resend);
        await(() -> (ADDRESS + ": Did not go out").equals(sent()));
        radioReportsSent("Did not go out");
    }

    @Test
    public void typedTextIsScheduledFromTheThread() throws Exception {
        open(store(1, "Are you coming?").conversationId, 1);
        editor().setText("Happy birthday");
        shadowOf(screen.get()).clickMenuItem(R.id.menu_send_schedule);
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Two dialogs in turn, the same steps as in the scheduled-list test.
        for (int step = 0; step < 2; step++) {
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        await(() -> TestHost.count("SELECT COUNT(*) FROM Schedule WHERE address=? AND body=?", ADDRESS, "Happy birthday") == 1);
        // Scheduling from the thread closes the screen.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void archiveMovesTheThreadAndReturnsToTheList() throws Exception {
        final long thread = store(1, "Are you coming?").conversationId;
        open(thread, 1);
        shadowOf(screen.get()).clickMenuItem(R.id.menu_toArchive);
        await(() -> screen.get().isFinishing());
        // Archiving finishes the activity with result code 3 and moves the conversation to folder
        // 2.
        assertEquals(3, shadowOf(screen.get()).getResultCode());
        assertEquals(2, TestHost.count("SELECT folder FROM Conversation WHERE _id=?", thread));
    }

    @Test
    public void playOpensTheSlideshowOfTheMms() throws Exception {
        final MmsMessage mms = MessageRepository.saveMms(TestHost.app(), ADDRESS, "Beach day", Attachment.fromText("Beach day"));
        // Sets the saved MMS's type to 1, the type these tests use for received messages, before
        // the thread opens.
        TestHost.store().getDatabase().execSQL("UPDATE Message SET type=1 WHERE _id=?", new Object[] {mms.rowId});
        open(mms.conversationId, 1);
        choose(0, R.string.action_play);
        final Intent play = shadowOf(screen.get()).getNextStartedActivity();
        // The intent is resolved through the package manager to check which activity would handle
        // it.
        assertEquals(MultimediaMessageSlideShowActivity.class.getName(),
                TestHost.app().getPackageManager().resolveActivity(play, 0).activityInfo.name);
        assertEquals("content://mms/" + mms.rowId, play.getDataString());
    }
}
