/*
 * Launches the app's launcher activity against a seeded system SMS store and contacts provider,
 * with the app as default SMS app and its read permissions granted. It then plays the system's
 * service runner for a few simulated seconds and prints the visible text of the screen that
 * results. Nothing is asserted, so the test passes as long as no step throws.
 */
package com.valnelin.sms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.android.providers.telephony.SmsMmsProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, Robolectric, as a user would, and prints what the screen shows:
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * The phone's SMS store (the stand-in of stubs/) holds a few messages, and the app is the default SMS app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // The providers are registered under the authorities the inserts and the app use before
        // any row is written, or the inserts would find no provider.
        Robolectric.buildContentProvider(SmsMmsProvider.class).create("sms;mms");
        Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
        // Two messages share an address, and the minutes-ago values give all three distinct,
        // ordered dates.
        sms(app, "+15550000001", "Lunch at noon?", 1, 60);
        sms(app, "+15550000001", "Yes, see you there", 2, 50);
        sms(app, "+15550000002", "The parcel is at the door", 1, 10);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_SMS);

        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start, resume and visible, as a user's launch
        // would.
        final Activity screen = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // The host runs the services the app starts, as the system would.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                run(service);
            }
        }
        System.out.println("== " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "");
        // peekNextStartedActivity leaves the intent queued; it reports an activity the screen
        // asked for, which Robolectric records but does not launch.
        final Intent next = shadowOf(screen).peekNextStartedActivity();
        if (next != null) {
            System.out.println("== and over it: " + next.getComponent().getShortClassName());
        }
    }

    /**
     * Runs one started service the way the system would. An IntentService handles the intent on a
     * worker thread; any other service gets onCreate and then onStartCommand with flags 0 and
     * start id 1. A class that cannot be found becomes an IllegalStateException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void run(Intent intent) throws InterruptedException {
        try {
            final Class type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService works on its own thread, while the main thread goes on.
                final IntentService service = (IntentService) Robolectric.buildIntentService(type, intent).create().get();
                // onHandleIntent is protected, so it is invoked reflectively.
                final Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
                worker.start();
                // While the worker is alive the main looper keeps advancing in 10 ms steps, so
                // work the worker posts to the main thread and waits on can finish; join(10)
                // bounds each wait before the next check.
                while (worker.isAlive()) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    worker.join(10);
                }
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sms(Context context, String address, String body, int type, int minutesAgo) {
        final ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("read", 1);
        // The multiply is done in long because of 60000L; 60 minutes ago gives 3,600,000 ms before
        // now.
        values.put("date", System.currentTimeMillis() - minutesAgo * 60000L);
        context.getContentResolver().insert(Uri.parse("content://sms"), values);
    }

    /**
     * Turns the launch intent's component name into the class that buildActivity needs.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent launch) {
        try {
            return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts, one a line, indented by their depth in the view tree. */
    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children, so hidden text
        // never prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Only children of a list-type view get "- " added to the indent; other groups
                // pass their indent on unchanged, so nesting shows only through lists.
                print(group.getChildAt(i), indent + (view instanceof android.widget.AbsListView ? "- " : ""));
            }
        }
    }
}
