/*
 * A broadcast receiver that disconnects Wi-Fi whenever a received supplicant state change is
 * anything other than scanning.
 */
package com.app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

public final class WifiStateReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        WifiManager manager;
        Parcelable p;
        manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        p = intent.getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NEW_STATE);
        // States are compared by their string form; SCANNING leaves the connection alone, and
        // every other new state triggers a disconnect.
        if (!(p.toString().equals(SupplicantState.SCANNING.toString())))
            manager.disconnect();
    }
}
