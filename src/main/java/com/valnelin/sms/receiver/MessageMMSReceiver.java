/*
 * Routes incoming WAP push (MMS) broadcasts to the received-MMS service under a wake lock.
 * WAP_PUSH_DELIVER is always forwarded. WAP_PUSH_RECEIVED is forwarded only before KitKat, so on
 * later versions a push is not handled twice.
 */
package com.valnelin.sms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnelin.sms.service.ReceivedMessageMMSService;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.utils.WakefulIntentService;

public final class MessageMMSReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.provider.Telephony.WAP_PUSH_DELIVER".equals(action)) {
            forwardToMms(context, intent);
        } else if ("android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action)) {
            if (!PlatformCompat.atLeastKitKat) {
                forwardToMms(context, intent);
            }
        }
    }

    private static void forwardToMms(Context context, Intent intent) {
        // Copies the original intent so its extras reach the service, then replaces only its
        // action and target component.
        Intent implicit = new Intent(intent);
        implicit.setAction("com.valnelin.sms.ACTION_MMS_RECEIVED");
        implicit.setClass(context, ReceivedMessageMMSService.class);
        WakefulIntentService.startWakefulService(context, implicit);
    }
}
