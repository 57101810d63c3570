/*
 * Activity base that starts a license check on creation and watches for preference restarts while
 * a preferences screen it launched is open. startActivityForResult with request code 3 registers a
 * receiver that sets preferenceChanged. When code 3 returns with the flag set, onActivityResult
 * reapplies home-as-up, clears the contact photo cache and unregisters the receiver. onDestroy
 * releases both the checker and the receiver.
 */
package com.valnelin.sms.activity.core;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.lvl.LicenseChecker;
import com.valnelin.sms.CrashReporter;
import com.valnelin.sms.SmartSMSApplication;
import com.valnelin.sms.util.ContactPhotoLoader;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.PlatformCompat;

public abstract class LicensedActivity extends LockableActivity {

    private LicenseChecker licenseChecker;

    private BroadcastReceiver preferenceReceiver;
    boolean preferenceChanged;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessageUtils.warnIfNoTelephony(this);
        try {
            // The checker is built once per instance; a later onCreate on the same object reuses
            // it and only restarts the check.
            if (licenseChecker == null) {
                licenseChecker = new LicenseChecker(this, SmartSMSApplication.encodedConfig);
                // Records the app's signature hash in crash reports.
                CrashReporter.setString("appSignature", licenseChecker.getSignatureHash());
            }
            licenseChecker.startCheck();
        } catch (final Exception e) {
            StyledDialogBuilder.errorDialog(this)
                    .setMessage(e.getMessage())
                    .show2();
        }
    }

    @Override
    protected void onDestroy() {
        if (licenseChecker != null) {
            licenseChecker.destroy();
            licenseChecker = null;
        }
        clearPreferenceReceiver();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // returning from the preferences screen
            case 3:
                if (preferenceChanged) {
                    PlatformCompat.getInstance().setHomeAsUp(this);
                    ContactPhotoLoader.clearCache();
                    clearPreferenceReceiver();
                }
                break;
        }
        // The superclass is always called after the code-3 handling, so LockableActivity still
        // sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        if (requestCode == 3) {
            if (preferenceReceiver == null) {
                preferenceReceiver = new LicensedActivity$1(this);
            }
            MessageUtils.registerReceiverWithFilter(this, preferenceReceiver, new IntentFilter("com.valnelin.sms.ACTION_PREFERENCE_RESTART"));
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Unregisters the receiver if one is registered and always resets the flag, so a later return
     * does not act on a stale change.
     */
    private void clearPreferenceReceiver() {
        if (preferenceReceiver != null) {
            MessageUtils.unregisterReceiver(this, preferenceReceiver);
            preferenceReceiver = null;
        }
        preferenceChanged = false;
    }

}
