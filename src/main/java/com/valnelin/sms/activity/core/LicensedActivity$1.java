/*
 * Broadcast receiver that only raises LicensedActivity's preferenceChanged flag; LicensedActivity
 * registers it while its preferences screen is open and reads the flag when that screen returns.
 */
package com.valnelin.sms.activity.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LicensedActivity$1 extends BroadcastReceiver {

    final LicensedActivity activity;

    LicensedActivity$1(final LicensedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        activity.preferenceChanged = true;
    }
}
