/*
 * Stores no keys, unlike the real kit.
 */
package com.crashlytics.android.core;

import android.util.Log;

/**
 * Stand-in for the Crashlytics core kit (see Crashlytics): the values it is given go to the local
 * log only.
 */
public class CrashlyticsCore {

    public void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user=" + identifier);
    }

    public void setString(String key, String value) {
        Log.i("Crashlytics", key + "=" + value);
    }

    public void setInt(String key, int value) {
        Log.i("Crashlytics", key + "=" + value);
    }
}
