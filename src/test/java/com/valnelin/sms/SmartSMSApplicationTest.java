package com.valnelin.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;

import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.service.SmartSMSCheckerService;
import com.valnelin.sms.service.SmartSMSService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SmartSMSApplicationTest {

    @After
    public void endProcess() {
        TestHost.endProcess();
    }

    @Test
    public void startsWithDatabaseSettingsAndServices() {
        final SmartSMSApplication app = TestHost.app();
        assertSame(app, SmartSMSApplication.getInstance());
        assertTrue(app.getDatabasePath("content.db").exists());
        assertTrue(AppPreferences.getInstance().getBooleanPreference("globalNotificationEnabled"));

        final ShadowApplication shadow = shadowOf(app);
        assertEquals(SmartSMSService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals(SmartSMSCheckerService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        final SmartSMSService service = Robolectric.setupService(SmartSMSService.class);
        final ServiceConnection connection = shadow.getBoundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(app, SmartSMSService.class), service.onBind(null));
        assertSame(service, app.serviceBinder.getService());
    }
}
