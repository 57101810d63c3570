/*
 * Checks that an ImageListPreference's dialog shows, beside each entry, the drawable its imageMap
 * gives for that position, and that clicking a row stores that row's entry value. Entries, values
 * and icons are parallel arrays indexed by position. The preference is attached and clicked
 * through reflection, and the main looper is run so the dialog and the click handling can take
 * place.
 */
package com.valnelin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ImageListPreferenceTest {
    @Test
    public void entriesShowTheirIconsAndAClickStoresTheValue() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ImageListPreference preference = new ImageListPreference(activity, Robolectric.buildAttributeSet().build());
        preference.setKey("pictureBitmapType");
        preference.setEntries(new CharSequence[]{"Square", "Circle"});
        preference.setEntryValues(new CharSequence[]{"0", "1"});
        final Drawable[] icons = {new ColorDrawable(0xFF0000FF), new ColorDrawable(0xFFFF0000)};
        // imageMap is asked per row position, so row 1 must come out with icons[1].
        preference.imageMap = position -> icons[position];
        final PreferenceManager manager = ReflectionHelpers.callConstructor(PreferenceManager.class, ClassParameter.from(Context.class, activity));
        ReflectionHelpers.callInstanceMethod(preference, "onAttachedToHierarchy", ClassParameter.from(PreferenceManager.class, manager));

        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        // Runs the tasks posted to the main looper, up to 100 ms ahead, before the dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Builds row 1 ("Circle") straight from the adapter; assertSame then requires the very
        // drawable object, not an equal one.
        final View row = list.getAdapter().getView(1, null, list);
        assertSame(icons[1], ((ImageView) row.findViewById(android.R.id.icon1)).getDrawable());
        // Position 1 and id 1 pick the second entry; the idle below runs any handling the click
        // posts, after which getValue must be entryValues[1], "1".
        list.performItemClick(row, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1", preference.getValue());
    }
}
