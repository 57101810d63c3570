/*
 * After the device finishes booting, restarts the app's background work: it wakes the received-SMS
 * service with the boot action, arms the next scheduled-send alarm again, and starts the
 * resend-wait service.
 */
package com.valnelin.sms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnelin.sms.service.ReceivedMessageSMSService;
import com.valnelin.sms.service.WaitForResendMessageService;
import com.valnelin.utils.WakefulIntentService;

public final class BootupReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            WakefulIntentService.startWakefulService(context, new Intent(context, ReceivedMessageSMSService.class).setAction(Intent.ACTION_BOOT_COMPLETED));
            // Alarms do not survive a reboot, so the next scheduled send must be registered again
            // here.
            ScheduleSendReceiver.rescheduleSendAlarms(context);
            context.startService(new Intent(context, WaitForResendMessageService.class));
        }
    }
}
