/*
 * Runs one fingerprint authentication and mirrors its progress in an icon and a status line.
 * startListening begins a scan only when hardware and enrolled fingers exist, and stopListening
 * cancels it. The platform callbacks update the views: help and non-matching prints show a warning
 * that turns back into the hint after 1.5 s. Success and errors are reported to the
 * FingerprintCallback after 600 ms and 1.5 s. The cancelled flag stops the error that a deliberate
 * cancel produces from being reported as a failure.
 */
package com.valnelin.locker;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnelin.R;
import com.valnelin.utils.PlatformCompat;

final class FingerprintUiHelper extends FingerprintManagerCompat.AuthenticationCallback {

    private final FingerprintManagerCompat fingerprintManager;
    final ImageView iconView;
    final TextView statusView;

    /**
     * Restores the hint text, the default colour and the idle icon. It is posted on statusView, so
     * it can be removed before a new message or a success replaces the display.
     */
    Runnable resetRunnable
            = new Runnable() {
                @Override
                public final void run() {
                    statusView.setTextColor(defaultTextColor);
                    statusView
                            .setText(
                                statusView
                                        .getResources()
                                        .getString(R.string.fingerprint_hint)
                            );
                    iconView
                            .setImageResource(
                                R.drawable.ic_fp_40px
                            );
                }
            };
    /**
     * Read from statusView in the constructor, so a reset returns to the layout's colour whatever
     * warning colour was applied since.
     */
    final int defaultTextColor;

    /**
     * Non-null exactly while a scan is running; isListening depends on this.
     */
    private CancellationSignal cancellationSignal;
    private boolean cancelled;

    private final FingerprintCallback callback;


    interface FingerprintCallback {

        void onAuthSuccess();
        void onAuthFailure();

    }

    FingerprintUiHelper(
            FingerprintManagerCompat fingerprintManager,
            ImageView iconView,
            TextView statusView,
            FingerprintCallback callback
    ) {
        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.statusView = statusView;
        this.defaultTextColor = statusView.getCurrentTextColor();
        this.callback = callback;
    }

    final void startListening() {
        // Without hardware or enrolled fingers nothing starts and isListening stays false, so a
        // later call simply checks again.
        if (this.fingerprintManager.isHardwareDetected()) {
            if (this.fingerprintManager.hasEnrolledFingerprints()) {

                this.cancellationSignal = new CancellationSignal();
                // Cleared before authenticate, so errors from this new scan are reported again.
                this.cancelled = false;

                // No CryptoObject and flags 0: the scan only confirms that an enrolled finger was
                // presented.
                this.fingerprintManager.authenticate(null, 0, this.cancellationSignal, this, null);

                this.iconView.setImageResource(
                        R.drawable.ic_fp_40px
                );
            }
        }
    }

    final void stopListening() {
        if (this.cancellationSignal != null) {
            // Set before cancel, so the error callback that cancelling triggers is ignored by
            // onAuthenticationError.
            this.cancelled = true;
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
    }

    final boolean isListening() {
        return (this.cancellationSignal != null);
    }

    @Override
    public final void onAuthenticationError(int errMsgId, CharSequence errString) {
        // An error ends the scan. The message stays for 1.5 s, and then FailureRunnable calls
        // onAuthFailure; the reset posted by showMessage falls due at the same moment.
        if (!this.cancelled) {
            showMessage(errString);
            this.iconView.postDelayed(
                    FailureRunnable.create(callback),
                    1500
            );
        }
    }

    @Override
    public final void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showMessage(helpString);
    }

    /**
     * A finger that does not match leaves the scan running; only the message and icon change.
     */
    @Override
    public final void onAuthenticationFailed() {
        showMessage(
            this.iconView
                .getResources()
                .getString(R.string.fingerprint_not_recognized)
        );
    }

    @Override
    public final void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // Drops any pending reset, so the success icon and text are not reverted during the 600 ms
        // before SuccessRunnable calls onAuthSuccess.
        this.statusView.removeCallbacks(resetRunnable);
        this.iconView.setImageResource(
                R.drawable.ic_fingerprint_success
        );
        this.statusView.setTextColor(
            PlatformCompat
                .getInstance()
                .getDimensionPixelSize(
                    this.statusView.getResources(),
                    R.color.success_color
                )
        );
        this.statusView.setText(
            this.statusView.getResources().getString(R.string.fingerprint_success)
        );
        this.iconView.postDelayed(
                SuccessRunnable.create(callback),
                600
        );
    }

    private void showMessage(CharSequence error) {
        this.iconView.setImageResource(
                R.drawable.ic_fingerprint_error
        );
        this.statusView.setText(error);
        this.statusView
                .setTextColor(
                        PlatformCompat
                                .getInstance()
                                .getDimensionPixelSize(
                                        this.statusView.getResources(),
                                        R.color.warning_color
                                )
                );
        // Removing before posting restarts the 1.5 s timer. With messages at 0 s and 1 s, the hint
        // returns at 2.5 s, not 1.5 s.
        this.statusView.removeCallbacks(this.resetRunnable);
        this.statusView.postDelayed(this.resetRunnable, 1500);
    }

}
