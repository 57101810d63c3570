/*
 * Drives SmartLockerActivity's PIN pad through its digit buttons and OK button. A configure screen
 * takes the PIN twice and returns it. An unlock screen accepts the right PIN and shows an error
 * for a wrong one, and it stores the failed-try count in shared preferences once paused. After
 * reaching the try limit it disables the keypad, ignores back, and schedules an alarm about a
 * minute later that enables the keypad again.
 */
package com.valnelin.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valnelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SmartLockerActivityTest {

    /**
     * The extra under which a finished activity returns the PIN.
     */
    private static final String PASSWORD = "com.valnelin.locker.EXTRA_PASSWORD_VALUE";
    /**
     * Button ids indexed by digit value, so DIGITS[3] is the id of the 3 button.
     */
    private static final int[] DIGITS = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4,
            R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void configuredPinUnlocks() {
        SmartLockerActivity configure = start(SmartLockerActivity.createConfigureIntent(app, null, false, 5)).get();
        // Entered twice: once to set the PIN and once to confirm it.
        enter(configure, "1234");
        enter(configure, "1234");
        assertResult(configure, "1234");

        SmartLockerActivity unlock = start(SmartLockerActivity.createUnlockIntent(app, "1234", true, false, 5, true)).get();
        enter(unlock, "1234");
        assertResult(unlock, "1234");
    }

    @Test
    public void wrongPinShowsErrorAndCountsTry() {
        ActivityController<SmartLockerActivity> controller
                = start(SmartLockerActivity.createUnlockIntent(app, "1234", true, false, 5, true));
        // A wrong PIN keeps the activity open and shows the error view.
        enter(controller.get(), "4321");
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.error).getVisibility());
        assertFalse(controller.get().isFinishing());

        // The try count is stored when the activity pauses, so the test pauses before reading it.
        controller.pause();
        // One failed try so far, kept in the locker's own preference file.
        assertEquals(1, app.getSharedPreferences("com.valnelin.locker.SmartLocker", 0)
                .getInt("com.valnelin.locker.EXTRA_PASSWORD_CURRENT_TRIES", 0));
    }

    @Test
    public void reachingTheLimitLocksKeypadUntilTheAlarm() {
        // With 2 as the try limit, the two wrong entries "1" and "2" lock the keypad.
        SmartLockerActivity locker = start(SmartLockerActivity.createUnlockIntent(app, "1234", false, false, 2, true)).get();
        enter(locker, "1");
        enter(locker, "2");
        assertFalse(locker.findViewById(R.id.pin1).isEnabled());
        // Back is ignored while the keypad is locked, so the activity stays open.
        locker.onBackPressed();
        assertFalse(locker.isFinishing());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm unlock = alarms.peekNextScheduledAlarm();
        // The unlock alarm is set about 60000 ms ahead, checked within 1000 ms to allow for time
        // spent in the test.
        assertEquals(60000, unlock.triggerAtTime - System.currentTimeMillis(), 1000);
        // Firing the alarm by hand and idling lets the activity enable its keys again.
        alarms.fireAlarm(unlock);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locker.findViewById(R.id.pin1).isEnabled());
        // A new activity opened after the alarm also starts unlocked, so the stored lock was
        // cleared, not just the open screen's buttons.
        SmartLockerActivity reopened = start(SmartLockerActivity.createUnlockIntent(app, "1234", false, false, 2, true)).get();
        assertTrue(reopened.findViewById(R.id.pin1).isEnabled());
    }

    private static ActivityController<SmartLockerActivity> start(Intent intent) {
        return Robolectric.buildActivity(SmartLockerActivity.class, intent).setup();
    }

    private static void enter(Activity locker, String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns a character such as '4' into index 4.
            locker.findViewById(DIGITS[digit - '0']).performClick();
        }
        // OK submits the digits entered so far.
        locker.findViewById(R.id.pin_ok).performClick();
    }

    private static void assertResult(Activity locker, String pin) {
        assertTrue(locker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(locker).getResultCode());
        assertEquals(pin, shadowOf(locker).getResultIntent().getStringExtra(PASSWORD));
    }
}
