/*
 * Covers three timers. The first is the relock alarm armed by an unlock in lock mode 2. The second
 * is WaitForLockAgainService, which relocks in mode 1 after the screen goes off. The third is the
 * alarm that releases the full wake lock taken for an incoming SMS. Alarms are found by the
 * receiver class their pending intent targets, and firing one means sending its PendingIntent and
 * idling the main looper so the receiver runs before the assertions.
 */
package com.valnelin.sms.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.valnelin.sms.TestHost;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.service.ReceivedMessageSMSService;
import com.valnelin.sms.service.WaitForLockAgainService;
import com.valnelin.utils.WakeLocks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LockTimersTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches on the class name of the saved intent's component and returns the first
            // match; if no alarm matches, the receiver's name is thrown in an AssertionError.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError(receiver.getName());
    }

    private static AppPreferences unlockWithMode(int mode) {
        final AppPreferences settings = AppPreferences.getInstance();
        // lockActivityMode is written directly through SharedPreferences and committed, so
        // applyLockFlags(3) sees the new mode. That call leaves both locks off, as the assertFalse
        // checks.
        settings.getPreferences("Preferences").edit().putInt("lockActivityMode", mode).commit();
        settings.applyLockFlags(3);
        assertFalse(settings.mainLockEnabled || settings.secondaryLockEnabled);
        return settings;
    }

    @Test
    public void theLockTimerLocksAgainWhenItFires() throws Exception {
        final AppPreferences settings = unlockWithMode(2);
        final ShadowAlarmManager.ScheduledAlarm timer = alarmFor(WaitForLockAgainReceiver.class);
        // Mode 2 arms the relock alarm 120000 ms ahead; the 5000 ms tolerance absorbs the time the
        // test itself takes.
        assertEquals(120000, timer.triggerAtTime - System.currentTimeMillis(), 5000);
        timer.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.mainLockEnabled && settings.secondaryLockEnabled);
    }

    @Test
    public void theWaitServiceLocksAgainOnceTheScreenGoesOff() {
        final AppPreferences settings = unlockWithMode(1);
        final ServiceController<WaitForLockAgainService> service = Robolectric.buildService(WaitForLockAgainService.class,
                TestHost.startedService(WaitForLockAgainService.class)).create().startCommand(0, 1);
        TestHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen-off makes the service stop itself, but the lock stays off at this point.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(settings.mainLockEnabled);
        service.destroy();
        // Destroying the service is what turns both locks back on.
        assertTrue(settings.mainLockEnabled && settings.secondaryLockEnabled);
    }

    @Test
    public void theScreenWakeLockOfAnIncomingMessageIsReleasedLater() throws Exception {
        TestHost.app().sendBroadcast(TestHost.smsDeliver("+15550000031", "Wake up"));
        // Polls until the wake lock field is set, reading the static field through reflection.
        TestHost.await(() -> ReflectionHelpers.getStaticField(WakeLocks.class, "fullWakeLock") != null, ReceivedMessageSMSService.class);
        final PowerManager.WakeLock screen = ReflectionHelpers.getStaticField(WakeLocks.class, "fullWakeLock");
        assertTrue(screen.isHeld());
        final ShadowAlarmManager.ScheduledAlarm clear = alarmFor(ClearAllLocksReceiver.class);
        // The clearing alarm is expected about 10000 ms ahead, again within 5000 ms.
        assertEquals(10000, clear.triggerAtTime - System.currentTimeMillis(), 5000);
        clear.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isHeld());
    }
}
