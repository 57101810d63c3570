/*
 * Drives the fingerprint unlock panel of a locker screen: on creation it reveals the panel with an
 * animation and builds a FingerprintUiHelper over its icon and status views. Sensor listening then
 * follows the activity's start and stop lifecycle, and authentication results from the helper are
 * forwarded to the hosting SmartLockerActivity. onActivityCreate must run before any other method,
 * since they all use helper.
 */
package com.valnelin.locker;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnelin.R;
import com.valnelin.utils.ActivityHelper;

final class FingerprintController extends ActivityHelper implements FingerprintUiHelper.FingerprintCallback {

    private SmartLockerActivity activity;
    private View container;
    FingerprintUiHelper helper;
    /**
     * Defaults to true so the first onStart begins listening; after setListening(false), later
     * onStart calls leave the sensor off.
     */
    boolean listening = true;

    @SuppressWarnings("ConstantConditions")
    @Override
    public final void onActivityCreate(FragmentActivity activity, Bundle savedInstanceState) {
        // The cast requires the host to be a SmartLockerActivity, otherwise it throws
        // ClassCastException.
        this.activity = ((SmartLockerActivity)activity);

        container = activity.findViewById(R.id.fingerprint_container);
        container.setVisibility(View.VISIBLE);
        container.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.grow_from_bottom));

        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(activity);
        ImageView fingerView = (ImageView)container.findViewById(R.id.fingerprint_icon);
        TextView statusView = (TextView)container.findViewById(R.id.fingerprint_status);

        this.helper = new FingerprintUiHelper(fingerprintManager, fingerView, statusView, this);
    }

    @Override
    public final void onStart() {
        if (listening) {
            helper.startListening();
        }
    }

    @Override
    public final void onStop() {
        helper.stopListening();
    }

    public final void setListening(boolean listening) {
        this.listening = listening;

        // When disabled, the panel shows the error icon with empty status text.
        if (listening) {
            helper.resetRunnable.run();
        } else {
            helper.iconView.setImageResource(R.drawable.ic_fingerprint_error);
            helper.statusView.setText(null);
        }

        // The isListening checks avoid starting a helper that already listens or stopping one that
        // is idle.
        if (listening && !helper.isListening()) {
            helper.startListening();
        }

        if (!listening && helper.isListening()) {
            helper.stopListening();
        }
    }

    @Override
    public final void onAuthSuccess() {
        container.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shrink_from_top));

        helper.stopListening();

        activity.onFingerprintResult(true);
    }

    @Override
    public final void onAuthFailure() {
        // Failure also stops listening, so a retry needs setListening(true) or a later onStart.
        helper.stopListening();

        activity.onFingerprintResult(false);
    }

}
