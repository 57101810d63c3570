package com.valnelin.sms.activity.core;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.fonts.AppPreferences;

/**
 * On any dialog result, hands the settings captured at construction to
 * ConversationListActivity.neverRemindToRate.
 */
final class SettingsApplyCallback implements BaseDialogFragment.DialogResultListener {

    private final AppPreferences settings;

    SettingsApplyCallback(final AppPreferences settings) {
        this.settings = settings;
    }

    @Override
    public void onDialogResult(final BaseDialogFragment dialog) {
        ConversationListActivity.neverRemindToRate(this.settings);
    }

}
