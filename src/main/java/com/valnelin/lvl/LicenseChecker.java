/*
 * Resolves the licence service, binds to it, and turns each outcome into dontAllow. dontAllow
 * starts LicenseDialogActivity with a PendingIntent for the app's store page. getSignatureHash
 * stands apart and reads the package's first signing certificate. destroy undoes a successful
 * bind; after a failed one there is nothing to undo.
 */
package com.valnelin.lvl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;

import com.valnelin.R;
import com.valnelin.utils.IntentUtils;

import java.security.MessageDigest;

/**
 * Asks the store's licence service whether this package is licensed. Every answer other than a
 * grant is a refusal, and a refusal shows the licence dialog over the screen that asked. This
 * checker has no client for the service's protocol, so whatever the service does, the check ends
 * refused; a host without the service (this one) refuses at once.
 */
public final class LicenseChecker implements ServiceConnection {

    static final String SERVICE_ACTION = "com.android.vending.licensing.ILicensingService";

    private final Activity activity;
    /**
     * True only after bindService succeeded; it decides whether destroy unbinds.
     */
    private boolean bound;

    /**
     * encodedConfig holds the key the service's answers are checked with; no answer gets that far.
     */
    public LicenseChecker(final Activity activity, final String encodedConfig) {
        this.activity = activity;
    }

    /**
     * SHA-1 of the first signing certificate as hex, or null when the package shows none.
     */
    public String getSignatureHash() {
        try {
            // Only the first certificate is hashed, so a package signed with several keys is
            // identified by one of them.
            final Signature[] signatures = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
                // Two lowercase hex digits per byte, so the 20-byte SHA-1 digest gives 40
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (final Exception e) {
            // Any failure, such as the package lookup or a missing digest algorithm, gives null,
            // the same as a package with no signature.
            return null;
        }
    }

    public void startCheck() {
        // Limited to the store's package, so only that package can answer this action.
        final Intent service = new Intent(SERVICE_ACTION).setPackage("com.android.vending");
        // With no resolvable service the refusal is immediate and nothing is bound.
        if (activity.getPackageManager().resolveService(service, 0) == null) {
            dontAllow();
            return;
        }
        // BIND_AUTO_CREATE starts the service if it is not running; a false result means no
        // connection will arrive.
        bound = activity.bindService(service, this, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // A failed bind leaves bound false, so destroy will not unbind.
            dontAllow();
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // The binder is never used; the connection alone ends in refusal, and the binding stays
        // until destroy.
        dontAllow();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
    }

    /**
     * The dialog's second button opens this app's store page.
     */
    void dontAllow() {
        // No dialog is shown over a screen that is already closing.
        if (activity.isFinishing()) {
            return;
        }
        // FLAG_IMMUTABLE stops the receiver from changing the intent; FLAG_UPDATE_CURRENT
        // refreshes an existing one with request code 0.
        final PendingIntent buy = PendingIntent.getActivity(activity, 0,
                IntentUtils.marketIntent(activity.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final Intent dialog = new Intent(activity, LicenseDialogActivity.class);
        // The extra keys belong to DialogActivity, so the cancel-side button carries the buy
        // intent and the license_buy label.
        dialog.putExtra("com.valnelin.app.DialogActivity.EXTRA_PENDING_INTENT_ON_CANCEL", buy);
        dialog.putExtra("com.valnelin.app.DialogActivity.EXTRA_BUTTON_CANCEL", activity.getString(R.string.license_buy));
        activity.startActivity(dialog);
    }

    public void destroy() {
        if (bound) {
            activity.unbindService(this);
            // Reset so a second destroy does nothing.
            bound = false;
        }
    }
}
