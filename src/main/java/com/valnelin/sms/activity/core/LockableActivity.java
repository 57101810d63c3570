/*
 * Activity base that puts a password lock screen in front of the activity on every resume when
 * activity locking and the main lock are both on. It records lock state in the shared settings
 * from the lock screen's result and on destruction.
 */
package com.valnelin.sms.activity.core;

import android.app.Activity;
import android.content.Intent;

import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.fonts.AppPreferences;

public abstract class LockableActivity extends ThemedBaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        if (settings.getBooleanPreference("lockActivityWithPassword")) {
            if (settings.mainLockEnabled) {
                // The stored password is read from the encoded "Preferences" store and handed to
                // the lock screen, whose answer returns with request code 6.
                final String password = AppPreferences.getInstance().getPreferences("Preferences").readEncodedString("encryptedActivityPassword");
                ActivityLauncher.startLockForResult(this, password, false, 6);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Lock flag 3 is cleared only when locking is on and the lock mode is 3.
        if (settings.getBooleanPreference("lockActivityWithPassword") && settings.getIntPreference("lockActivityMode") == 3) {
            settings.clearLockFlags(3);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only OK results change lock flags: code 6 applies flag 1 and code 7 applies flag 2,
        // while other results pass to the superclass untouched.
        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            settings.applyLockFlags(1);
        } else if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            settings.applyLockFlags(2);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
