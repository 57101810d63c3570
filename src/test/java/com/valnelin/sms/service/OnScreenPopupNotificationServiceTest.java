/*
 * Checks the on-screen popup for unseen messages. After an SMS arrives and its notification is
 * posted, the service is started directly; it adds its popup view to the window manager and fills
 * it with one row per message. A dismiss broadcast to DismissNotificationReceiver makes the
 * service stop itself, and destroying the service removes the popup.
 */
package com.valnelin.sms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import com.valnelin.sms.TestHost;
import com.valnelin.sms.receiver.DismissNotificationReceiver;
import com.valnelin.sms.widget.NotificationPopupView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OnScreenPopupNotificationServiceTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    @Test
    public void showsTheUnseenMessagesOnScreenUntilTheNotificationIsDismissed() throws Exception {
        TestHost.app().sendBroadcast(TestHost.smsDeliver("+15550000071", "See you at noon"));
        TestHost.await(() -> TestHost.notifications().getNotification(10) != null, ReceivedMessageSMSService.class);

        final ServiceController<OnScreenPopupNotificationService> service = Robolectric.buildService(OnScreenPopupNotificationService.class,
                new Intent(TestHost.app(), OnScreenPopupNotificationService.class)).create().startCommand(0, 1);
        final NotificationPopupView popup = service.get().popupView;
        final ShadowWindowManagerImpl screen = (ShadowWindowManagerImpl) shadowOf((WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE));
        assertTrue(screen.getViews().contains(popup));
        // The popup's row is awaited rather than read at once, because it is filled only after the
        // view has been added.
        TestHost.await(() -> popup.getChildCount() == 1);
        // Each row reads as the address, a colon and space, then the body.
        assertEquals("+15550000071: See you at noon", ((TextView) popup.getChildAt(0)).getText().toString());

        TestHost.app().sendBroadcast(new Intent(TestHost.app(), DismissNotificationReceiver.class)
                .setAction("com.valnelin.sms.ACTION_NOTIFICATION_DISMISSED"));
        TestHost.await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(screen.getViews().isEmpty());
    }
}
