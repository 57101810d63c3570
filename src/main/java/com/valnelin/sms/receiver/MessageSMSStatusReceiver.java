/*
 * Handles SMS send and delivery callbacks. A sent result is sent on to the send-SMS service as an
 * update-message action carrying the broadcast's result code, under a wake lock. A delivery report
 * rebuilds the message from its bundle and passes it to notifyDelivered.
 */
package com.valnelin.sms.receiver;

import android.content.Context;
import android.content.Intent;

import com.valnelin.sms.data.Message;
import com.valnelin.sms.service.SendMessageSMSService;
import com.valnelin.utils.WakefulIntentService;

public final class MessageSMSStatusReceiver extends DeliveryReportReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.valnelin.sms.ACTION_NOTIFY_MESSAGE_SMS_SENT".equals(action)) {
            intent.setAction("com.valnelin.sms.ACTION_CALLBACK_UPDATE_MESSAGE");
            // getResultCode is read while the broadcast is being handled, because that result code
            // exists only then and the service gets it through this extra.
            intent.putExtra("com.valnelin.sms.EXTRA_RESULT_CODE", getResultCode());
            intent.setClass(context, SendMessageSMSService.class);
            WakefulIntentService.startWakefulService(context, intent);
        } else if ("com.valnelin.sms.ACTION_NOTIFY_MESSAGE_SMS_DELIVERED".equals(action)) {
            Message message = Message.fromBundle(intent.getBundleExtra("com.valnelin.sms.EXTRA_MESSAGE_BUNDLE"));
            notifyDelivered(context, message);
        }
    }
}
