/*
 * Shows a make-default prompt in fragments while the app is not the default SMS app. onViewCreated
 * inflates the prompt once from the layout's makeDefault ViewStub and wires its button to
 * DefaultSmsClickListener. onResume then hides or shows it again, so the prompt goes away once the
 * user comes back after switching the default app.
 */
package com.valnelin.sms.activity.core.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.valnelin.app.BaseFragment;
import com.valnelin.sms.R;
import com.valnelin.sms.SmartSMSApplication;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.util.MessageUtils;

/**
 * Base fragment that shows a prompt to make this app the default SMS app when it is not.
 */
public abstract class DefaultSmsFragment extends BaseFragment {

    public AppPreferences settings;
    private View defaultPromptView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        settings = AppPreferences.getInstance();
    }

    /**
     * While the fragment is detached, callers such as the default-SMS check get the application
     * instance instead of null.
     */
    @Override
    public Context getContext() {
        final Context context = super.getContext();
        return context == null ? SmartSMSApplication.getInstance() : context;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!MessageUtils.isDefaultSmsApp(getContext())) {
            ViewStub viewStub = (ViewStub) view.findViewById(R.id.makeDefault);
            // Layouts without a makeDefault stub get no prompt; defaultPromptView stays null, so
            // onResume skips them.
            if (viewStub != null) {
                defaultPromptView = viewStub.inflate();
                defaultPromptView.findViewById(R.id.button).setOnClickListener(DefaultSmsClickListener.create(this));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (defaultPromptView != null) {
            defaultPromptView.setVisibility(MessageUtils.isDefaultSmsApp((Context) getActivity()) ? View.GONE : View.VISIBLE);
        }
    }

}
