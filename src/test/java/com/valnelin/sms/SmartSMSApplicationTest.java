/*
 * Starts the application in a fresh process and checks what its creation sets up. That covers the
 * singleton instance, the content database file, a default that turns global notifications on, and
 * started SmartSMSService and SmartSMSCheckerService. It then delivers the service's binder to the
 * connection the application bound with, and checks that the application keeps the service it got.
 */
package com.valnelin.sms;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.service.SmartSMSCheckerService;
import com.valnelin.sms.service.SmartSMSService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SmartSMSApplicationTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    @Test
    public void startsWithDatabaseSettingsAndServices() {
        final SmartSMSApplication app = TestHost.app();
        assertSame(app, SmartSMSApplication.getInstance());
        assertTrue(app.getDatabasePath("content.db").exists());
        assertTrue(AppPreferences.getInstance().getBooleanPreference("globalNotificationEnabled"));

        final ShadowApplication shadow = shadowOf(app);
        final List<String> started = new ArrayList<>();
        for (Intent intent : shadow.getAllStartedServices()) {
            // Components are compared as their string form, so the checks need only a list of
            // names.
            started.add(String.valueOf(intent.getComponent()));
        }
        assertTrue(started.contains(new ComponentName(app, SmartSMSService.class).toString()));
        assertTrue(started.contains(new ComponentName(app, SmartSMSCheckerService.class).toString()));
        final SmartSMSService service = Robolectric.setupService(SmartSMSService.class);
        // The first bound connection is taken to be the application's bind to SmartSMSService.
        final ServiceConnection connection = shadow.getBoundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(app, SmartSMSService.class), service.onBind(null));
        assertSame(service, app.serviceBinder.getService());
    }
}
