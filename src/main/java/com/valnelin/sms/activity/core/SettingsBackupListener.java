/*
 * On dialog confirmation, imports settings from settings.xml inside the activity's settingsDir by
 * running ImportSettingsTask with the confirming dialog.
 */
package com.valnelin.sms.activity.core;

import com.valnelin.app.BaseDialogFragment;

import java.io.File;

final class SettingsBackupListener implements BaseDialogFragment.DialogResultListener {

    private final BackupRestoreActivity activity;

    SettingsBackupListener(BackupRestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDialogResult(BaseDialogFragment source) {
        new ImportSettingsTask(activity, source).execute(new File[] { new File(activity.settingsDir, "settings.xml") });
    }
}
