/*
 * Checks the reminder alarm set for an unseen message. Delivery schedules an alarm aimed at the
 * reminder receiver, carrying a remaining-count extra, and firing that alarm re-posts the
 * notification and lowers the count. Alarms are found through the shadow alarm manager by the
 * component of their saved intent.
 */
package com.valnelin.sms.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.valnelin.sms.TestHost;
import com.valnelin.sms.service.ReceivedMessageSMSService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReminderNotificationReceiverTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets ReminderNotificationReceiver,
     * and fails the test if there is none.
     */
    private static ShadowAlarmManager.ScheduledAlarm reminder() {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (ReminderNotificationReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no reminder");
    }

    private static int timesLeft() {
        // Returns -1 when the extra is missing, a value that none of the assertions accepts.
        return shadowOf(reminder().operation).getSavedIntent().getIntExtra("com.valnelin.sms.EXTRA_REMIND_TIMES", -1);
    }

    @Test
    public void anUnseenMessageIsRemindedOfAsOftenAsSet() throws Exception {
        TestHost.app().sendBroadcast(TestHost.smsDeliver("+15550000041", "Remember the milk"));
        TestHost.await(() -> TestHost.notifications().getNotification(10) != null, ReceivedMessageSMSService.class);
        // The alarm is due about 300000 ms after delivery; the 5000 ms tolerance covers the time
        // spent delivering and waiting.
        assertEquals(300000, reminder().triggerAtTime - System.currentTimeMillis(), 5000);
        assertEquals(1, timesLeft());

        ((NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        // The notification is cancelled first, so a notification present after firing can only
        // come from the reminder. Idling the main looper runs the broadcast.
        reminder().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(TestHost.notifications().getNotification(10));
        assertEquals(0, timesLeft());
    }
}
