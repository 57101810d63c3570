/*
 * Tests the conversation list, its drawer folders and the licence dialog, through public static
 * helpers for starting the screen and reading its list. Rows are read by asking the list's adapter
 * for each row view and taking text from its TextViews, so checks see what the list would draw.
 * Waiting for the list runs the main looper 100 ms per poll so work posted with a delay can land.
 * started walks the shadow's queue of activities started for a result, consuming entries until one
 * of the wanted class appears.
 */
package com.valnelin.sms.activity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnelin.locker.SmartLockerActivity;
import com.valnelin.lvl.LicenseDialogActivity;
import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.SmsItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConversationListActivityTest {

    /**
     * Annotated both Before and After, so the process is reset on entry to and on exit from every
     * test.
     */
    @Before
    @After
    public void endProcess() {
        TestHost.endProcess();
    }

    /** The launcher screen, with the contacts and SMS permissions it asks for granted. */
    public static ConversationListActivity start() {
        // Granting must come before buildActivity, since setup runs the screen's create, start and
        // resume at once.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        return Robolectric.buildActivity(ConversationListActivity.class).setup().get();
    }

    public static ListView list(ConversationListActivity activity) {
        // Reaches the list through the fragment's view; unlike snippets, this does not check that
        // the fragment or its view exists yet.
        return (ListView) activity.conversationFragment.getView().findViewById(R.id.listView);
    }

    /** The rows' snippets, as the list draws them. */
    public static List<String> snippets(ConversationListActivity activity) {
        final List<String> snippets = new ArrayList<>();
        // Returns an empty list while the fragment or its view is missing, so awaitSnippets can
        // poll from the start without failing.
        if (activity.conversationFragment != null && activity.conversationFragment.getView() != null) {
            final ListView list = list(activity);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Passing null as convertView makes the adapter build a fresh row for each
                // position.
                snippets.add(text(list.getAdapter().getView(i, null, list), R.id.snippet));
            }
        }
        return snippets;
    }

    /** Waits, with the screen's clock running on, until the list shows these snippets. */
    public static void awaitSnippets(ConversationListActivity activity, String... snippets) throws Exception {
        TestHost.await(() -> {
            // Each poll advances the main looper by 100 ms before comparing, and the comparison is
            // on the whole list, so order counts as well as text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return snippets(activity).equals(Arrays.asList(snippets));
        });
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps an entry of the drawer's folder list. */
    public static void openFolder(ConversationListActivity activity, int position) {
        final ListView drawer = (ListView) activity.findViewById(R.id.primaryDrawerListView);
        // Clicks with the row view and the position given as both position and id, then idles so
        // the click's handler and what it posts run before the caller continues.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the screen started of the given class, passing over the others. */
    static ShadowActivity.IntentForResult started(ConversationListActivity activity, Class<?> type) {
        ShadowActivity.IntentForResult started;
        do {
            // Each call removes one entry; entries of other classes, such as the licence dialog
            // started at launch, are dropped for good.
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!type.getName().equals(started.intent.getComponent().getClassName()));
        return started;
    }

    @Test
    public void listShowsEachThreadWithItsLastMessageAndUnreadCount() throws Exception {
        // Both messages saved with false as last argument come from +15550000001, whose row shows
        // 2; the thread saved with true shows 0. Its latest message at 2000 puts it above the
        // other thread's at 1500.
        TestHost.saveSms("+15550000001", "Lunch at noon?", 1000, 1, false);
        TestHost.saveSms("+15550000002", "Thanks!", 1500, 1, true);
        TestHost.saveSms("+15550000001", "Or at one", 2000, 1, false);
        final ConversationListActivity activity = start();
        awaitSnippets(activity, "Or at one", "Thanks!");
        final ListView list = list(activity);
        assertEquals("2", text(list.getAdapter().getView(0, null, list), R.id.notification_count));
        assertEquals("0", text(list.getAdapter().getView(1, null, list), R.id.notification_count));
    }

    @Test
    public void drawerOpensEachFolder() throws Exception {
        TestHost.saveSms("+15550000001", "In the inbox", 1000, 1, true);
        // This message's conversation is moved to folder 2, so it leaves the first list and shows
        // only when drawer entry 1 opens.
        final SmsItem archived = TestHost.saveSms("+15550000002", "Old news", 2000, 1, true);
        TestHost.store().setConversationFolder(archived.conversationId, 2);
        final ConversationListActivity activity = start();
        awaitSnippets(activity, "In the inbox");

        openFolder(activity, 1);
        awaitSnippets(activity, "Old news");

        // No PIN yet: the private folder first has the user set one.
        openFolder(activity, 2);
        // The locker is found with started, which passes over every other activity the screen
        // started since launch.
        assertEquals(9, started(activity, SmartLockerActivity.class).requestCode);

        openFolder(activity, 3);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentTrash"));

        // Going back to entry 0 must show the first list again, still without the moved
        // conversation.
        openFolder(activity, 0);
        awaitSnippets(activity, "In the inbox");
    }

    @Test
    public void refusedLicenceShowsTheLicenceDialogOverTheList() {
        final ConversationListActivity activity = start();
        // Launching the list starts LicenseDialogActivity, and the list itself must stay open
        // beneath it.
        final Intent dialog = started(activity, LicenseDialogActivity.class).intent;
        assertFalse(activity.isFinishing());

        // The dialog activity is built from the very intent the list started, so it gets the same
        // extras.
        final LicenseDialogActivity shown = Robolectric.buildActivity(LicenseDialogActivity.class, dialog).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(shown.getString(R.string.license_message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The negative button must open the market details page for this package; it is looked for
        // on the application's shadow, not the activity's.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(TestHost.app()).getNextStartedActivity().getDataString());
    }
}
