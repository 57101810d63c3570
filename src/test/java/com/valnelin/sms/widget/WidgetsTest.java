/*
 * Robolectric tests for the two home-screen widgets. The unread widget shows the count after an
 * SMS arrives and opens the conversation list when tapped. The lock widget shows the lock state,
 * opens the toggle activity, and shows the new state after that activity runs. Each test first
 * removes the other widget's provider, then creates its widget through the shadow AppWidgetManager
 * and reads the widget's views back through the same shadow.
 */
package com.valnelin.sms.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.activity.core.ConversationListActivity;
import com.valnelin.sms.activity.support.SetUnlockFromWidgetActivity;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.service.ReceivedMessageSMSService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WidgetsTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    /**
     * Robolectric hands an explicit broadcast to every receiver whose filter takes its action; the
     * system gives it to the named provider only, so the other widget's provider is taken out.
     */
    private static ShadowAppWidgetManager widgets(Class<?> other) {
        // Unregisters every receiver that is an instance of the given provider class. The
        // broadcasts a widget triggers then reach only the provider under test.
        for (ShadowApplication.Wrapper receiver : shadowOf(TestHost.app()).getRegisteredReceivers()) {
            if (other.isInstance(receiver.broadcastReceiver)) {
                TestHost.app().unregisterReceiver(receiver.broadcastReceiver);
            }
        }
        return widgets();
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(TestHost.app()));
    }

    /**
     * Clicks the widget's root view and returns the activity intent it started, or null if there
     * was none.
     */
    private static Intent tap(int id) {
        widgets().getViewFor(id).performClick();
        return shadowOf(TestHost.app()).getNextStartedActivity();
    }

    @Test
    public void unreadWidgetCountsAnIncomingMessageAndOpensTheList() throws Exception {
        // Created only after LockAppWidget's receiver is gone. The returned id is used to look up
        // the widget's views.
        final int id = widgets(LockAppWidget.class).createWidget(UnreadMessageWidget.class, R.layout.widget_unread);
        TestHost.app().sendBroadcast(TestHost.smsDeliver("+15550000021", "Are you there?"));
        // Polls until the count text reads "1". ReceivedMessageSMSService is passed along with the
        // condition, because the broadcast reaches the widget by way of that service.
        TestHost.await(() -> "1".equals(((TextView) widgets().getViewFor(id).findViewById(R.id.widgetCount)).getText().toString()),
                ReceivedMessageSMSService.class);
        assertEquals(ConversationListActivity.class.getName(), tap(id).getComponent().getClassName());
    }

    @Test
    public void lockWidgetOpensTheToggleAndShowsTheLockAfterwards() {
        // Stores a password first, because the widget reads it to decide which lock text to show.
        AppPreferences.getInstance().getPreferences("Preferences").newEditor().setEncodedString("encryptedActivityPassword", "1234").commit();
        final int id = widgets(UnreadMessageWidget.class).createWidget(LockAppWidget.class, R.layout.widget_lock);
        assertEquals("Lock off", ((TextView) widgets().getViewFor(id)).getText().toString());
        final Intent toggle = tap(id);
        assertEquals(SetUnlockFromWidgetActivity.class.getName(), toggle.getComponent().getClassName());
        // setup() runs the toggle activity through its lifecycle. Idling the main looper lets the
        // widget update it posts take effect before the text is read.
        Robolectric.buildActivity(SetUnlockFromWidgetActivity.class, toggle).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lock on", ((TextView) widgets().getViewFor(id)).getText().toString());
    }
}
