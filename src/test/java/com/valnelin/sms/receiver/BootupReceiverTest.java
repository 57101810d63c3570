/*
 * Checks that handling boot re-arms the alarm for the next scheduled message. The test saves a
 * message scheduled one hour ahead, broadcasts ACTION_BOOT_COMPLETED, and waits for an alarm to
 * appear. It then expects the alarm to fire exactly at the scheduled date and its pending intent
 * to target ScheduleSendReceiver with the message body as an extra.
 */
package com.valnelin.sms.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BootupReceiverTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    @Test
    public void bootArmsTheNextScheduledSendAgain() throws Exception {
        final Message.MessageKey scheduled = new Message.MessageKey();
        scheduled.address = "+15550000007";
        scheduled.body = "Call the vet";
        // 3600000 ms is one hour ahead, so this is the next pending send and the alarm time must
        // equal it exactly.
        scheduled.date = System.currentTimeMillis() + 3600000;
        TestHost.store().saveScheduled(scheduled);

        TestHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE));
        // The boot handling finishes in the background, so the test polls until an alarm exists.
        TestHost.await(() -> alarms.peekNextScheduledAlarm() != null);
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(scheduled.date, alarm.triggerAtTime);
        // getSavedIntent gives the intent wrapped in the alarm's PendingIntent.
        final Intent fires = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ScheduleSendReceiver.class.getName(), fires.getComponent().getClassName());
        assertEquals("Call the vet", fires.getStringExtra("com.valnelin.sms.EXTRA_MESSAGE_BODY"));
    }
}
