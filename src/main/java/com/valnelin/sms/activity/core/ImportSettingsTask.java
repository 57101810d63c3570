/*
 * Restores app preferences from a settings XML file on a background thread. It first commits an
 * editor with flags set to 1 for each group from getDirtyPrefs. It then applies each Table element
 * of a version 2 or newer file to the matching preference group. On success it clears the file log
 * and kills the process. On failure it shows the exception message in a warning dialog.
 */
package com.valnelin.sms.activity.core;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.valnelin.SqlPreferenceManager;
import com.valnelin.app.BaseDialogFragment;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.io.XmlFiles;
import com.valnelin.sms.R;
import com.valnelin.utils.FileLogger;
import com.valnelin.utils.PlatformCompat;

import app.xml.XmlElement;
import app.xml.XmlNode;
import app.function.Predicate;

import java.io.File;

final class ImportSettingsTask extends AsyncTask<File, Object, Object> {

    ProgressDialog progressDialog;

    final BackupRestoreActivity activity;

    final BaseDialogFragment fragment;

    @Override protected Object doInBackground(File[] params) {
        return importSettings(params);
    }

    ImportSettingsTask(final BackupRestoreActivity activity, final BaseDialogFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate and cannot be cancelled. It is shown on the fragment's host
        // activity and is dismissed in onPostExecute.
        progressDialog = ProgressDialog.show(fragment.getHostActivity(),
                null, activity.getString(R.string.please_wait), true, false);
    }

    private Object importSettings(final File... files) {
        try {
            for (final SqlPreferenceManager.BasePreferences prefs : activity.settings.getDirtyPrefs()) {
                final SqlPreferenceManager.Editor editor = prefs.createEditor();
                editor.flags = 1;
                editor.commit();
            }

            final SqlPreferenceManager settings = activity.settings;
            final XmlElement root = (XmlElement) XmlFiles.read(files[0]).getRootElement();
            // A missing version attribute defaults to 0. Files below version 2 apply no tables,
            // but the file is still returned as a success.
            if (root.getAttribute("version", int.class, 0).intValue() >= 2) {
                final String[] names = {"Table"};
                for (final XmlElement table : root.getElements().filter(
                        (Predicate<XmlElement>) element -> XmlNode.hasAnyName(names, element))) {
                    final String name = table.getStringAttribute("name");
                    // Tables that carry a kindName go to getKindPrefs with kindName and kindValue.
                    // All other tables go to the preferences named by the name attribute.
                    final SqlPreferenceManager.Editor editor = (SqlPreferenceManager.Editor) (table.getAttribute("kindName") != null
                            ? settings.getKindPrefs(name, table.getStringAttribute("kindName"), table.getStringAttribute("kindValue"))
                            : settings.getPreferences(name)).edit();
                    editor.readXml(table);
                    editor.commit();
                }
            }
            // Returns the file on success or the caught exception on failure. onPostExecute tells
            // the two apart with instanceof.
            return files[0];
        }
        catch (final Exception e) {
            return e;
        }
    }

    @Override
    protected final void onPostExecute(final Object result) {
        progressDialog.dismiss();
        if (result instanceof Exception) {
            final Exception error = (Exception) result;
            StyledDialogBuilder.warningDialog(fragment.getHostActivity())
                    .setMessage(error.getMessage())
                    .show2();
        }
        else {
            // The process is killed right after the file log is cleared, so this is the last step
            // on success.
            FileLogger.clear();
            PlatformCompat.killProcess();
        }
    }
}
