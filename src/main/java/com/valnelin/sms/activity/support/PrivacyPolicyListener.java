/*
 * Click listener, built only through create, that opens the privacy policy page. It passes a
 * URL-view intent from IntentUtils to IntentUtils.startActivitySafely, using the stored
 * AboutActivity.
 */
package com.valnelin.sms.activity.support;

import android.view.View;

import com.valnelin.utils.IntentUtils;

final class PrivacyPolicyListener implements View.OnClickListener {

    private final AboutActivity activity;

    private PrivacyPolicyListener(AboutActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(final AboutActivity activity) {
        return new PrivacyPolicyListener(activity);
    }

    @Override
    public final void onClick(View v) {
        IntentUtils.startActivitySafely(activity, IntentUtils.viewUrlIntent("http://www.app-vendor.example/sms/privacy_policy.html"));
    }

}
