package com.valnelin.locker;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnelin.AppResources;
import com.valnelin.utils.ActivityHelper;

final class FingerprintController extends ActivityHelper implements FingerprintUiHelper.FingerprintCallback {

    private SmartLockerActivity activity;
    private View container;
    FingerprintUiHelper helper;
    boolean listening = true;

    @SuppressWarnings("ConstantConditions")
    @Override
    public final void onActivityCreate(FragmentActivity activity, Bundle savedInstanceState) {
        this.activity = ((SmartLockerActivity)activity);

        container = activity.findViewById(AppResources.ViewIds.fingerprint_container);
        container.setVisibility(View.VISIBLE);
        container.setAnimation(AnimationUtils.loadAnimation(activity, AppResources.AnimIds.grow_from_bottom));

        android.support.v4.d.a.a_2 fingerprintManager = android.support.v4.d.a.a_2.a(activity);
        ImageView fingerView = (ImageView)container.findViewById(AppResources.ViewIds.fingerprint_icon);
        TextView statusView = (TextView)container.findViewById(AppResources.ViewIds.fingerprint_status);

        this.helper = new FingerprintUiHelper(fingerprintManager, fingerView, statusView, this);
    }

    @Override
    public final void onStop() {
        if (listening) {
            helper.startListening();
        }
    }

    @Override
    public final void onStart() {
        helper.stopListening();
    }

    public final void setListening(boolean listening) {
        this.listening = listening;

        if (listening) {
            helper.resetRunnable.run();
        } else {
            helper.iconView.setImageResource(AppResources.DrawableIds.ic_fingerprint_error);
            helper.statusView.setText(null);
        }

        if (listening && !helper.isListening()) {
            helper.startListening();
        }

        if (!listening && helper.isListening()) {
            helper.stopListening();
        }
    }

    @Override
    public final void onAuthSuccess() {
        container.startAnimation(AnimationUtils.loadAnimation(activity, AppResources.AnimIds.shrink_from_top));

        helper.stopListening();

        activity.onFingerprintResult(true);
    }

    @Override
    public final void onAuthFailure() {
        helper.stopListening();

        activity.onFingerprintResult(false);
    }

}
