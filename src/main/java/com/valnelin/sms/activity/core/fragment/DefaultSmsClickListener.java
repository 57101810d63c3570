/*
 * Click handler for the default-SMS prompt button; each click passes the fragment's current host
 * activity to ThemedBaseActivity.requestDefaultSms, so the request goes to whichever activity
 * holds the fragment when the click happens.
 */
package com.valnelin.sms.activity.core.fragment;

import android.view.View;

import com.valnelin.sms.activity.core.ThemedBaseActivity;

final class DefaultSmsClickListener implements View.OnClickListener {

    private final DefaultSmsFragment fragment;

    private DefaultSmsClickListener(DefaultSmsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ThemedBaseActivity.requestDefaultSms(fragment.getActivity(), 19);
    }

    public static View.OnClickListener create(DefaultSmsFragment fragment) {
        return new DefaultSmsClickListener(fragment);
    }

}
