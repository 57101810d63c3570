/*
 * Activity base that applies the user's theme, checks contacts and SMS read permission on every
 * start, colors the action and navigation bars from settings, and routes the action bar's home
 * button to the conversation list. On start it does one of three things: feeds a synthetic
 * all-granted result into onRequestPermissionsResult, shows a rationale dialog that requests on
 * confirmation, or requests at once. Results with request code 1 are handled here and all others
 * go to the superclass. Subclasses may override getThemeId, onPermissionDenied and navigateHome.
 */
package com.valnelin.sms.activity.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.valnelin.ThemeAttrs;
import com.valnelin.app.BaseActivity;
import com.valnelin.app.PermissionRequestRunnable;
import com.valnelin.app.ShowDialogRunnable;
import com.valnelin.app.StatusBarColorizer;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.utils.DelayedTask;

import java.util.Arrays;

public abstract class ThemedBaseActivity extends BaseActivity {

    /**
     * Shared settings singleton, also read by subclasses such as LockableActivity.
     */
    public final AppPreferences settings = AppPreferences.getInstance();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, or views built during creation would use
        // the manifest theme.
        setTheme(getThemeId());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final String[] permissions = { Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS };
        // Counts the permissions not yet granted; the rationale flag turns true if any missing one
        // needs an explanation.
        int checked = 0;
        boolean shouldShowRationale = false;
        for (final String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                checked += 1;
                shouldShowRationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            }
        }
        if (0 == checked) {
            // Zero is PackageManager.PERMISSION_GRANTED, so this reports both permissions as
            // granted through the same handler a real request result uses.
            final int[] grantResults = new int[2];
            Arrays.fill(grantResults, 0);
            onRequestPermissionsResult(1, permissions, grantResults);
        } else {
            final Runnable requestPermissions = PermissionRequestRunnable.create(this, permissions);
            // The rationale dialog's positive button runs this same request.
            if (shouldShowRationale) {
                showPermissionRationale(1, permissions, requestPermissions);
            } else {
                requestPermissions.run();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only request code 1 with exactly two results, the pair asked for in onStart, is handled
        // here.
        if (requestCode == 1 && grantResults.length == 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                onPermissionDenied();
            } else {
                // If either permission is refused, an error dialog is posted to appear 500 ms
                // later.
                DelayedTask.post(
                        ShowDialogRunnable.create(
                                StyledDialogBuilder.errorDialog(this)
                                        .setTitleRes(R.string.permission_denied_title)
                                        .setMessageRes(R.string.permission_denied_message)),
                        500L);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void showPermissionRationale(final int requestCode, final String[] permissions, final Runnable requestPermissions) {
        StyledDialogBuilder.warningDialog(this)
                .setTitleRes(R.string.permission_denied_title)
                .setMessageRes(R.string.permission_request_rationale)
                .setPositiveListener(new RunnableCallback(requestPermissions))
                .show2();
    }

    /**
     * Hook left empty here for subclasses to fill in.
     */
    protected void onPermissionDenied() {
        // noop
    }

    protected int getThemeId() {
        return settings.getActivityTheme();
    }

    @Override
    protected void initAfterCreate() {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            final StatusBarColorizer ab_c = getHelper();
            // -1 means no custom action bar color is set.
            final int color = settings.getIntPreferenceWithDefault("actionBarColor", -1);
            if (color != -1) {
                // The second argument is 7 when the navigation bar should be colorized as well,
                // and 3 otherwise.
                ab_c.animateToColor(color,
                        settings.getBooleanPreference("navigationBarColorize") ? 7 : 3);
            } else {
                // With no custom color, the navigation bar takes the theme's navigationBarColor
                // attribute, and only when colorizing is on.
                if (settings.getBooleanPreference("navigationBarColorize")) {
                    ab_c.setNavigationBarColor2(ThemeAttrs.getThemeColor(this, R.attr.navigationBarColor));
                }
            }
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateHome();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Target of the home button; subclasses may override it.
     */
    protected void navigateHome() {
        ActivityLauncher.exitToConversations(this);
    }

    /**
     * Asks the system to make this app the default SMS app; the outcome comes back through
     * onActivityResult with the given request code. It needs API 19, where the Telephony.Sms
     * intents exist.
     */
    @TargetApi(19)
    public static void requestDefaultSms(final Activity activity, final int requestCode) {
        final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        activity.startActivityForResult(intent, requestCode);
    }

}
