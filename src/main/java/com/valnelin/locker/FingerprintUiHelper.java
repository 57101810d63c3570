package com.valnelin.locker;

import android.widget.ImageView;
import android.widget.TextView;

import com.valnelin.AppResources;
import com.valnelin.utils.PlatformCompat;

final class FingerprintUiHelper extends android.support.v4.d.a.a_2.b_2 {

    private final android.support.v4.d.a.a_2 fingerprintManager;
    final ImageView iconView;
    final TextView statusView;

    Runnable resetRunnable
            = new Runnable() {
                @Override
                public final void run() {
                    statusView.setTextColor(defaultTextColor);
                    statusView
                            .setText(
                                statusView
                                        .getResources()
                                        .getString(AppResources.AppStrings.fingerprint_hint)
                            );
                    iconView
                            .setImageResource(
                                AppResources.DrawableIds.ic_fp_40px
                            );
                }
            };
    final int defaultTextColor;

    private android.support.v4.g.c_2 cancellationSignal;
    private boolean cancelled;

    private final FingerprintCallback callback;


    interface FingerprintCallback {

        void onAuthSuccess();
        void onAuthFailure();

    }

    FingerprintUiHelper(
            android.support.v4.d.a.a_2 fingerprintManager,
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
        if (this.fingerprintManager.b()) {
            if (this.fingerprintManager.a()) {

                this.cancellationSignal = new android.support.v4.g.c_2();
                this.cancelled = false;

                this.fingerprintManager.a(this.cancellationSignal, this);

                this.iconView.setImageResource(
                        AppResources.DrawableIds.ic_fp_40px
                );
            }
        }
    }

    final void stopListening() {
        if (this.cancellationSignal != null) {
            this.cancelled = true;
            this.cancellationSignal.a();
            this.cancellationSignal = null;
        }
    }

    final boolean isListening() {
        return (this.cancellationSignal != null);
    }

    @Override
    public final void a(CharSequence errString) {
        if (!this.cancelled) {
            showMessage(errString);
            this.iconView.postDelayed(
                    FailureRunnable.create(callback),
                    1500
            );
        }
    }

    @Override
    public final void b(CharSequence helpString) {
        showMessage(helpString);
    }

    @Override
    public final void b() {
        showMessage(
            this.iconView
                .getResources()
                .getString(AppResources.AppStrings.fingerprint_not_recognized)
        );
    }

    @Override
    public final void a() {
        this.statusView.removeCallbacks(resetRunnable);
        this.iconView.setImageResource(
                AppResources.DrawableIds.ic_fingerprint_success
        );
        this.statusView.setTextColor(
            PlatformCompat
                .getInstance()
                .getDimensionPixelSize(
                    this.statusView.getResources(),
                    AppResources.ColorIds.success_color
                )
        );
        this.statusView.setText(
            this.statusView.getResources().getString(AppResources.AppStrings.fingerprint_success)
        );
        this.iconView.postDelayed(
                SuccessRunnable.create(callback),
                600
        );
    }

    private void showMessage(CharSequence error) {
        this.iconView.setImageResource(
                AppResources.DrawableIds.ic_fingerprint_error
        );
        this.statusView.setText(error);
        this.statusView
                .setTextColor(
                        PlatformCompat
                                .getInstance()
                                .getDimensionPixelSize(
                                        this.statusView.getResources(),
                                        AppResources.ColorIds.warning_color
                                )
                );
        this.statusView.removeCallbacks(this.resetRunnable);
        this.statusView.postDelayed(this.resetRunnable, 1500);
    }

}
