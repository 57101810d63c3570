/*
 * Tests of the conversation list fragment inside ConversationListActivity: archiving by swipe with
 * undo, batch actions (moving to and from the private folder, blocking, deleting), and the trash
 * view's restore and empty. Helpers drive the list as a user would, with real touch events or taps
 * on the contact picture. They then idle the main looper so animations and dialogs settle. Results
 * are checked against folder values saved in the store and through awaitSnippets, which waits for
 * the listed snippets in order.
 */
package com.valnelin.sms.activity.core.fragment;

import static com.valnelin.sms.activity.core.ConversationListActivityTest.awaitSnippets;
import static com.valnelin.sms.activity.core.ConversationListActivityTest.openFolder;
import static com.valnelin.sms.activity.core.ConversationListActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.activity.core.ConversationListActivity;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.thread.AsyncExecutorService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest {

    @Before
    @After
    public void endProcess() {
        TestHost.endProcess();
    }

    /**
     * Reads the folder from the store rather than the UI, so assertions see what was saved.
     */
    private static int folderOf(SmsItem message) {
        return TestHost.store().getConversation(message.conversationId).folder;
    }

    /** Drags the row from the left edge past half the list's width, as a finger would. */
    private static void swipe(ConversationListFragment fragment, int position) {
        // A short idle lets the list lay out its rows, so getChildAt finds the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final View row = fragment.listView.getChildAt(position);
        final int[] at = new int[2];
        fragment.listView.getLocationOnScreen(at);
        // The finger starts 10 px in from the left edge and travels three quarters of the width,
        // past the halfway threshold. A 1000 px list means a 750 px drag. y is the row's vertical
        // centre in screen coordinates.
        final float x = at[0] + 10, y = at[1] + row.getTop() + row.getHeight() / 2f, to = x + fragment.listView.getWidth() * 0.75f;
        final long t = SystemClock.uptimeMillis();
        fragment.listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One intermediate move gives the list a direction before the finger lifts.
        fragment.listView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x + to) / 2, y, 0));
        fragment.listView.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        // Two seconds lets the swipe-out animation and the move that follows it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps the row's contact picture, which selects it and starts batch mode. */
    private static void select(ConversationListFragment fragment, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        fragment.listView.getChildAt(position).findViewById(R.id.picture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the action-mode callback directly with the menu item of the given id, as if it were
     * chosen from the action bar.
     */
    private static void batch(ConversationListFragment fragment, int action) {
        final ConversationListFragment.BatchActionModeCallback mode = fragment.actionCallback;
        mode.onActionItemClicked(mode.actionMode, mode.actionMode.getMenu().findItem(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipedThreadGoesToTheArchiveAndUndoBringsItBack() throws Exception {
        // This message is newer (date 2000), so its thread is row 0.
        final SmsItem swiped = TestHost.saveSms("+15550000001", "Swipe me", 2000, 1, true);
        TestHost.saveSms("+15550000002", "Stay", 1000, 1, true);
        final ConversationListActivity activity = start();
        awaitSnippets(activity, "Swipe me", "Stay");

        swipe(activity.conversationFragment, 0);
        awaitSnippets(activity, "Stay");
        // The swipe moves the thread to folder 2; undo sets it back to 0.
        assertEquals(2, folderOf(swiped));

        activity.conversationFragment.getView().findViewById(R.id.undobar_bottom)
                .findViewById(R.id.undobar_button).performClick();
        awaitSnippets(activity, "Swipe me", "Stay");
        assertEquals(0, folderOf(swiped));
    }

    @Test
    public void batchMovesToPrivateAndBackBlocksAndDeletes() throws Exception {
        final SmsItem secret = TestHost.saveSms("+15550000001", "Secret", 3000, 1, true);
        final SmsItem spam = TestHost.saveSms("+15550000002", "Buy now", 2000, 1, true);
        final SmsItem old = TestHost.saveSms("+15550000003", "Old thread", 1000, 1, true);
        final ConversationListActivity activity = start();
        awaitSnippets(activity, "Secret", "Buy now", "Old thread");

        // Row 0 is "Secret", the newest at date 3000; moving it sets folder 1.
        select(activity.conversationFragment, 0);
        batch(activity.conversationFragment, R.id.menu_toPrivate);
        TestHost.await(() -> folderOf(secret) == 1);
        awaitSnippets(activity, "Buy now", "Old thread");

        // With a PIN set and the private folder unlocked, the drawer opens it; from there the
        // same action moves the thread back.
        AppPreferences.getInstance().getPreferences("Preferences").newEditor()
                .setEncodedString("encryptedPrivatePassword", "1234").commit();
        AppPreferences.getInstance().secondaryLockEnabled = false;
        // Drawer entry 2 lists the thread now in folder 1. Applying the same action there returns
        // it to folder 0.
        openFolder(activity, 2);
        awaitSnippets(activity, "Secret");
        select(activity.conversationFragment, 0);
        batch(activity.conversationFragment, R.id.menu_toPrivate);
        TestHost.await(() -> folderOf(secret) == 0);

        // Drawer entry 0 shows all three threads again, newest first, so row 1 is the "Buy now"
        // thread.
        openFolder(activity, 0);
        awaitSnippets(activity, "Secret", "Buy now", "Old thread");
        select(activity.conversationFragment, 1);
        batch(activity.conversationFragment, R.id.menu_block);
        final Contact blocked = new Contact(spam.address);
        // Block state lives in the contact record, so it is reloaded on every poll until blocked
        // turns true.
        TestHost.await(() -> {
            TestHost.store().loadContactState(blocked);
            return blocked.blocked;
        });

        select(activity.conversationFragment, 2);
        // Delete asks for confirmation before it acts.
        batch(activity.conversationFragment, R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success means the deleted thread has no messages left in folder 0.
        TestHost.await(() -> TestHost.count("SELECT COUNT(*) FROM Message WHERE conversationId=? AND folder=0",
                old.conversationId) == 0, AsyncExecutorService.class);
        awaitSnippets(activity, "Secret", "Buy now");
    }

    @Test
    public void trashRestoresOneMessageAndEmptiesTheRest() throws Exception {
        final SmsItem keep = TestHost.saveSms("+15550000001", "Keep me", 2000, 1, true);
        final SmsItem drop = TestHost.saveSms("+15550000001", "Bin me", 1000, 1, true);
        // Both messages start in the trash, which the last assertions identify as folder -1.
        TestHost.store().removeMessages(keep, drop);
        final ConversationListActivity activity = start();
        // The trash folder can only be opened once the activity has created its conversation
        // fragment.
        TestHost.await(() -> activity.conversationFragment != null);
        openFolder(activity, 3);
        final TrashFragment trash = (TrashFragment) activity.getSupportFragmentManager().findFragmentByTag("FragmentTrash");
        // The trash fragment creates its adapter when it loads, so the adapter is null at first.
        TestHost.await(() -> trash.adapter != null && trash.adapter.getItemCount() == 2);

        // Row 0 is "Keep me", the newer of the two.
        trash.listView.performItemClick(trash.listView.getAdapter().getView(0, null, trash.listView), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestHost.await(() -> trash.adapter.getItemCount() == 1);
        // count returns the first column of the first row, so here it reads the folder value: 0
        // after the restore.
        assertEquals(0, TestHost.count("SELECT folder FROM Message WHERE body=?", "Keep me"));

        shadowOf(activity).clickMenuItem(R.id.menu_empty);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> trash.adapter.getItemCount() == 0);
        // Emptying the trash removes every folder -1 row, while the restored message survives.
        assertEquals(0, TestHost.count("SELECT COUNT(*) FROM Message WHERE folder=-1"));
        assertEquals(1, TestHost.count("SELECT COUNT(*) FROM Message WHERE body=?", "Keep me"));
    }
}
