/*
 * Robolectric tests of the message search screen. Each test saves SMS rows through TestHost,
 * launches the activity with an ACTION_SEARCH intent carrying the query, then polls until the list
 * or the action-bar title shows the results. The title doubles as the result count and uses the
 * singular "message" for one hit. Process state is reset before and after every test, so messages
 * saved by one test never reach the next.
 */
package com.valnelin.sms.activity.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.SmsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesSearchActivityTest {

    @Before
    @After
    public void endProcess() {
        TestHost.endProcess();
    }

    /**
     * Permissions are granted before setup(), since the activity reads contacts and messages while
     * it is created. The query travels in SearchManager.QUERY, as a real search delivers it.
     */
    static MessagesSearchActivity search(String query) {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        final Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(MessagesSearchActivity.class, intent).setup().get();
    }

    @Test
    public void wordFoundInTwoThreadsAndATapOpensThatMessage() throws Exception {
        final SmsItem first = TestHost.saveSms("+15550000001", "Meet me at the station", 1000, 1, true);
        final SmsItem second = TestHost.saveSms("+15550000002", "Station closed today", 2000, 1, true);
        // This third message in the first thread lacks the word, so a count of 2 shows matching is
        // per message. "station" also matches "Station", so case is ignored.
        TestHost.saveSms("+15550000001", "See you", 3000, 1, true);
        final MessagesSearchActivity activity = search("station");
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        TestHost.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("2 messages found", activity.getSupportActionBar().getTitle().toString());

        // Position 1 holds the older message (date 1000), so newer hits come first.
        final View row = list.getAdapter().getView(1, null, list);
        final Spanned snippet = (Spanned) ((TextView) row.findViewById(R.id.snippet)).getText();
        assertEquals("Meet me at the station", snippet.toString());
        final BackgroundColorSpan hit = snippet.getSpans(0, snippet.length(), BackgroundColorSpan.class)[0];
        // The highlight starts where the word does: "Meet me at the " is 15 characters long.
        assertEquals(15, snippet.getSpanStart(hit));

        // Tapping the row opens that thread and carries the message id as well as the conversation
        // id.
        list.performItemClick(row, 1, 1);
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(first.conversationId, opened.getLongExtra("com.valnelin.sms.EXTRA_CONVERSATION_ID", -1));
        assertEquals(first.rowId, opened.getLongExtra("com.valnelin.sms.EXTRA_MESSAGE_ID", -1));
    }

    @Test
    public void emptyQueryListsEveryMessageButThePrivateOnes() throws Exception {
        TestHost.saveSms("+15550000001", "Meet me at the station", 1000, 1, true);
        TestHost.saveSms("+15550000002", "See you", 2000, 1, true);
        final SmsItem secret = TestHost.saveSms("+15550000003", "Secret", 3000, 1, true);
        TestHost.store().setConversationFolder(secret.conversationId, 1);
        // An empty query matches every message except the thread moved to folder 1, so three saved
        // messages give a count of 2.
        final MessagesSearchActivity activity = search("");
        TestHost.await(() -> "2 messages found".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
    }

    @Test
    public void numbersAreSearchedOnlyWhenToggledOn() throws Exception {
        TestHost.saveSms("+15550000007", "Hello", 1000, 1, true);
        // "0007" appears only in the sender's number, so there is no hit until the numbers toggle
        // is turned on from the menu.
        final MessagesSearchActivity activity = search("0007");
        TestHost.await(() -> "0 messages found".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
        shadowOf(activity).clickMenuItem(R.id.menu_search_numbers);
        TestHost.await(() -> "1 message found".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
    }
}
