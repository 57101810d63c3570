/*
 * Tests of the scheduled-message list. Setup makes the app the default SMS app, saves two messages
 * due in one and two minutes, and arms their alarm through ScheduleSendReceiver. It then opens the
 * list once the adapter shows both. One test edits a message through the compose screen, which is
 * started for result. The other deletes a message and checks that pausing the list re-arms the
 * alarm for the remaining message only. Rows are read back from the Schedule table with
 * TestHost.count.
 */
package com.valnelin.sms.activity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.receiver.ScheduleSendReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class ScheduledMessagesListActivityTest {

    /**
     * Captured once per test, so alarm trigger times can be compared exactly with the dates passed
     * to schedule().
     */
    private final long now = System.currentTimeMillis();
    private ActivityController<ScheduledMessagesListActivity> controller;
    private ListView list;

    @Before
    public void twoScheduledAndTheListOpen() throws Exception {
        TestHost.endProcess();
        // The app must be the default SMS app for scheduled sending to proceed.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestHost.app().getPackageName());
        schedule("+15550000006", "Happy birthday", now + 60000);
        schedule("+15550000008", "Dentist at three", now + 120000);
        ScheduleSendReceiver.rescheduleSendAlarms(TestHost.app());
        // Waiting for the alarm ensures rescheduling has finished before the list opens. The
        // delete test then finds that opening the list left no alarm pending.
        TestHost.await(() -> alarms().peekNextScheduledAlarm() != null);
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        controller = Robolectric.buildActivity(ScheduledMessagesListActivity.class).setup();
        list = (ListView) controller.get().findViewById(R.id.listView);
        TestHost.await(() -> list.getAdapter().getCount() == 2);
    }

    @After
    public void endProcess() {
        TestHost.endProcess();
    }

    /**
     * Only address, body and date are set; date is the send time in epoch milliseconds.
     */
    private static void schedule(String address, String body, long date) {
        final Message.MessageKey message = new Message.MessageKey();
        message.address = address;
        message.body = body;
        message.date = date;
        TestHost.store().saveScheduled(message);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void editedMessageReplacesTheOldOneOnly() throws Exception {
        // Clicking a row starts the compose screen for result, carrying the message to edit.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        final ShadowActivity.IntentForResult edit = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The compose activity is built by hand from the captured intent, since Robolectric only
        // records it.
        final ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, edit.intent).setup().get();
        ((EditText) compose.findViewById(R.id.editText)).setText("Happy birthday, Sam");
        shadowOf(compose).clickMenuItem(R.id.menu_send_schedule);
        TestHost.await(() -> ShadowDialog.getLatestDialog() != null);
        // Scheduling passes through two dialogs in turn, each confirmed with its positive button.
        // The looper must idle between them for the second dialog to appear.
        for (int step = 0; step < 2; step++) {
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        // Feeding RESULT_OK back lets the list reload. The edited text must replace the old row,
        // keeping the count at 2 and leaving the other message untouched.
        shadowOf(controller.get()).receiveResult(edit.intent, Activity.RESULT_OK, null);

        TestHost.await(() -> TestHost.count("SELECT COUNT(*) FROM Schedule") == 2
                && TestHost.count("SELECT COUNT(*) FROM Schedule WHERE body='Happy birthday, Sam' AND address='+15550000006'") == 1);
        assertEquals(1, TestHost.count("SELECT COUNT(*) FROM Schedule WHERE body='Dentist at three'"));
    }

    @Test
    public void deletedMessageIsGoneAndItsAlarmWithIt() throws Exception {
        assertNull(alarms().peekNextScheduledAlarm());
        ((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_delete);
        // Idling lets the confirmation dialog show before its button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> TestHost.count("SELECT COUNT(*) FROM Schedule WHERE body='Happy birthday'") == 0
                && list.getAdapter().getCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // After the delete, the activity's selection set is emptied, so no stale row stays
        // selected.
        assertTrue(controller.get().selectedMessages.isEmpty());

        // Pausing the list re-arms alarms. The next alarm must be the dentist message at now +
        // 120000, which shows the deleted message left no alarm behind.
        controller.pause();
        TestHost.await(() -> alarms().peekNextScheduledAlarm() != null);
        assertEquals(now + 120000, alarms().peekNextScheduledAlarm().triggerAtTime);
    }
}
