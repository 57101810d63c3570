/*
 * Checks that a DateTimePreference, once attached to a PreferenceManager and clicked, opens a
 * dialog whose TimePicker choice is saved as a millisecond time under the preference's key when
 * the positive button is pressed. The attach and click hooks are reached by reflection, and the
 * stored long is read back through a Calendar in the default time zone.
 */
package com.valnelin.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

import com.valnelin.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DateTimePreferenceTest {
    @Test
    public void pickedTimeIsStored() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DateTimePreference preference = new DateTimePreference(activity, Robolectric.buildAttributeSet().build());
        preference.setKey("quietUntil");
        // PreferenceManager's Context constructor is not public API, so it is called by
        // reflection; attaching the preference to this manager gives it the SharedPreferences that
        // are read back below.
        final PreferenceManager manager = ReflectionHelpers.callConstructor(PreferenceManager.class, ClassParameter.from(Context.class, activity));
        ReflectionHelpers.callInstanceMethod(preference, "onAttachedToHierarchy", ClassParameter.from(PreferenceManager.class, manager));

        // onClick is protected on Preference, hence the reflective call; the dialog it shows is
        // the one getLatestDialog then finds.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final TimePicker time = dialog.findViewById(R.id.timePicker);
        time.setHour(7);
        time.setMinute(30);
        dialog.findViewById(R.id.dialogPositive).performClick();

        final Calendar stored = Calendar.getInstance();
        // Only the hour and minute are checked, so the date part of the stored time is not tested.
        stored.setTimeInMillis(manager.getSharedPreferences().getLong("quietUntil", 0));
        assertEquals(7, stored.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, stored.get(Calendar.MINUTE));
    }
}
