/*
 * Checks the path of a scheduled message. It is saved to the schedule, rescheduleSendAlarms sets
 * an alarm for it, and firing that alarm sends it through the SMS manager. A successful sent
 * report then stores it as a sent message and empties the schedule. The app is made the default
 * SMS package before any of this.
 */
package com.valnelin.sms.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.telephony.SmsManager;

import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.service.SendMessageSMSService;
import com.valnelin.thread.AsyncExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScheduleSendReceiverTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    @Test
    public void alarmSendsTheScheduledMessageAndTakesItOffTheSchedule() throws Exception {
        TestHost.installSmsService();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestHost.app().getPackageName());
        final Message.MessageKey scheduled = new Message.MessageKey();
        scheduled.address = "+15550000006";
        scheduled.body = "Happy birthday";
        // The send time is one minute ahead, so the message is still pending when the alarms are
        // rescheduled.
        scheduled.date = System.currentTimeMillis() + 60000;
        TestHost.store().saveScheduled(scheduled);
        ScheduleSendReceiver.rescheduleSendAlarms(TestHost.app());
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE));
        TestHost.await(() -> alarms.peekNextScheduledAlarm() != null);

        // The number of running tasks is noted so that the final wait can also require the work
        // started by the alarm to have finished.
        final int running = TestHost.tasksRunning();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        final ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        TestHost.await(() -> smsManager.getLastSentMultipartTextMessageParams() != null,
                AsyncExecutorService.class, SendMessageSMSService.class);
        final ShadowSmsManager.TextMultipartParams sent = smsManager.getLastSentMultipartTextMessageParams();
        assertEquals("+15550000006", sent.getDestinationAddress());
        assertEquals("Happy birthday", sent.getParts().get(0));
        // Reporting RESULT_OK on the first part's sent intent is what moves the message to type 2,
        // the platform's sent type.
        sent.getSentIntents().get(0).send(TestHost.app(), Activity.RESULT_OK, null);
        TestHost.await(() -> TestHost.count("SELECT COUNT(*) FROM Message WHERE body='Happy birthday' AND type=2") == 1
                && TestHost.tasksRunning() == running, SendMessageSMSService.class);
        // Once the message is sent, nothing is left on the schedule.
        assertNull(TestHost.store().getNextScheduled());
    }
}
