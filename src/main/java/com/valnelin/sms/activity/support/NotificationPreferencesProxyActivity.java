package com.valnelin.sms.activity.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valnelin.sms.activity.prefs.MessagePreferencesActivity;

/**
 * Invisible trampoline that opens the message preferences directly on the notification fragment,
 * without headers, and then finishes itself.
 */
public final class NotificationPreferencesProxyActivity extends Activity {
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected final void onCreate( Bundle savedInstanceState )
    {
        // Theme_NoDisplay is set before super.onCreate so no window is drawn; an activity with
        // this theme must finish before it resumes, which the finish call below does.
        setTheme(android.R.style.Theme_NoDisplay);
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, MessagePreferencesActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, MessagePreferencesActivity.PrefNotificationFragment.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        // REORDER_TO_FRONT brings an existing preferences screen forward instead of stacking
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
