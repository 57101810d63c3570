/*
 * Toggles the app password lock from the lock widget. onCreate picks one of three paths from the
 * stored preferences: with the lock on, it asks for the stored password (request 6) to turn it
 * off; with a password stored but the lock off, it turns the lock on at once; with no password, it
 * opens the lock screen to set one (request 5). onActivityResult saves the outcome, and every path
 * updates the widgets and finishes.
 */
package com.valnelin.sms.activity.support;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valnelin.AndroidUtils;
import com.valnelin.SqlPreferences;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.widget.LockAppWidget;

public final class SetUnlockFromWidgetActivity extends FragmentActivity {
    @Override
    protected final void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        settings = AppPreferences.getInstance();
        SqlPreferences preferences = settings.getPreferences("Preferences");
        if( preferences.readBoolean("lockActivityWithPassword") ) {
            ActivityLauncher.startLockForResult(this, preferences.readEncodedString("encryptedActivityPassword"), true, 6);
        } else if( preferences.contains("encryptedActivityPassword") ) {
            // No result comes back on this path, so the widgets are updated and the activity
            // finishes right here.
            preferences.newEditor().putBoolean("lockActivityWithPassword", true).commit();
            settings.clearLockFlags(1);
            AndroidUtils.updateWidgets(this, LockAppWidget.class);
            finish();
        } else {
            ActivityLauncher.startLockForResultDefault(this, null, 5);
        }
    }

    /**
     * Assigned in onCreate before any lock screen is launched, so onActivityResult can use it.
     */
    AppPreferences settings;

    @Override
    protected final void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // 6: password confirmed, lock is turned off; otherwise a new password was set
        if( resultCode == RESULT_OK ) {
            SqlPreferences preferences = settings.getPreferences("Preferences");
            if( requestCode == 6 ) {
                preferences.newEditor().putBoolean("lockActivityWithPassword", false).commit();
                settings.applyLockFlags(1);
            } else {
                // The new password is taken from the lock screen's result extra and stored encoded
                // together with the lock flag in one commit.
                preferences.newEditor().setEncodedString("encryptedActivityPassword", data.getStringExtra("com.valnelin.locker.EXTRA_PASSWORD_VALUE"))
                        .putBoolean("lockActivityWithPassword", true).commit();
                settings.clearLockFlags(1);
            }
        }
        // Runs for cancelled results too, so the widget is refreshed and the activity closes
        // whatever the lock screen returned.
        AndroidUtils.updateWidgets(this, LockAppWidget.class);
        finish();
    }
}
