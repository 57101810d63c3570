package com.valnelin.sms.activity.core;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.fonts.AppPreferences;

/**
 * On any dialog result, hands the settings captured at construction to
 * ConversationListActivity.remindToRateLater.
 */
final class SettingsRefreshCallback implements BaseDialogFragment.DialogResultListener {

    private final AppPreferences settings;

    SettingsRefreshCallback(final AppPreferences settings) {
        this.settings = settings;
    }

    @Override
    public void onDialogResult(final BaseDialogFragment dialog) {
        ConversationListActivity.remindToRateLater(this.settings);
    }
}
