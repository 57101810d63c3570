/*
 * Builds view, market, uninstall and dial intents from plain strings, and starts activities so
 * that a failed launch shows a warning dialog and returns false instead of throwing.
 */
package com.valnelin.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valnelin.R;
import com.valnelin.app.StyledDialogBuilder;

public final class IntentUtils {

    public static Intent marketIntent(String appPackageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
    }

    public static Intent viewUrlIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent uninstallIntent(String appPackageName) {
        final Uri packageUri = Uri.parse("package:" + appPackageName);
        return new Intent(Intent.ACTION_DELETE, packageUri);
    }

    /**
     * The number is appended to tel: as given; FLAG_ACTIVITY_NEW_TASK lets the intent start from a
     * Context that is not an Activity.
     */
    public static Intent dialIntent(String number) {
        final Intent intent = new Intent("android.intent.action.DIAL");
        intent.setData(Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Catches any Exception, including no activity handling the intent; true means only that
     * startActivity returned.
     */
    public static boolean startActivitySafely(final Activity activity, final Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            StyledDialogBuilder.warningDialog(activity).setMessageRes(R.string.no_intent_found).show2();
            return false;
        }
    }

    public static boolean startActivityForResultSafely(final Activity activity, final Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            StyledDialogBuilder.warningDialog(activity).setMessageRes(R.string.no_intent_found).show2();
            return false;
        }
    }

    /**
     * The result arrives in the activity's onActivityResult with request code 11, so that handler
     * must check the same value.
     */
    public static void pickImage(Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResultSafely(activity, intent, 11);
    }
}
