/*
 * Builds the intents that open the app's screens, and starts the lock screen for a result. The
 * factory methods set the target activity, action, flags and extras, and some pass the intent
 * through PlatformCompat.prepareIntent before returning it. notificationIntent builds on
 * notificationPreferencesIntent, and exitToConversations uses conversationListIntent to decide
 * whether to start the list before finishing. The lock helpers read their settings from the
 * AppPreferences singleton on every call, so a changed setting applies to the next lock screen
 * started.
 */
package com.valnelin.sms.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;

import com.valnelin.SqlPreferences;
import com.valnelin.locker.SmartLockerActivity;
import com.valnelin.sms.FeatureFlags;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.core.ComposeMessageActivity;
import com.valnelin.sms.activity.core.ConversationListActivity;
import com.valnelin.sms.activity.core.MessageListActivity;
import com.valnelin.sms.activity.core.MessagePopupNotificationActivity;
import com.valnelin.sms.activity.prefs.ConfigureMessageListPreferenceActivity;
import com.valnelin.sms.activity.prefs.MessageNotificationPreferencesActivity;
import com.valnelin.sms.activity.prefs.MessagePreferencesActivity;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.utils.PlatformCompat;

/**
 * Has only static methods and no fields, so nothing is kept between calls.
 */
public final class ActivityLauncher {

    /**
     * Exit to conversation list activity
     * @param activity activity used for context
     */
    public static void exitToConversations(final Activity activity) {
        // This intent already carries FLAG_ACTIVITY_CLEAR_TOP, so if the list is running in the
        // task, the activities above it are closed instead of a second list being stacked.
        final Intent intent = conversationListIntent(activity);
        boolean needsUp = false;
        // For an AppCompatActivity, the result of supportShouldUpRecreateTask(intent) alone
        // decides whether the list is started before finishing.
        if (activity instanceof AppCompatActivity) {
            needsUp = ((AppCompatActivity) activity).supportShouldUpRecreateTask(intent);
        } else {
            // A plain Activity needs the list started only when it was launched with some action
            // other than ACTION_MAIN. For example, ACTION_SENDTO gives true, while ACTION_MAIN or
            // a null action leaves it false.
            final Intent currentIntent = activity.getIntent();
            final String currentAction = currentIntent.getAction();
            if (currentAction != null && !currentAction.equals(Intent.ACTION_MAIN)) {
                needsUp = true;
            }
        }

        if (needsUp) {
            // OR-ing keeps the CLEAR_TOP flag set by conversationListIntent; calling setFlags with
            // NEW_TASK alone would drop it.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        // finish runs whether or not the list was started, so this activity always leaves the
        // stack.
        activity.finish();
        // overridePendingTransition has to come right after finish to replace the default exit
        // animation.
        if (FeatureFlags.legacyNotifications) {
            activity.overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_right);
        }
    }

    /**
     * Open preferences activity from context without an activity
     * @param context context
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void openPreferencesFromService(final Service context) {
        // A Service is not an activity context, so FLAG_ACTIVITY_NEW_TASK is required here;
        // without it, startActivity from this context throws.
        final Intent prefsIntent = new Intent(context,
                MessagePreferencesActivity.class);
        prefsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On Honeycomb and later, the extras open the send/receive fragment directly and hide the
        // header list; older builds show the activity's default screen.
        if (PlatformCompat.atLeastHoneycomb) {
            prefsIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                    MessagePreferencesActivity.PrefSendReceiveFragment.class.getName());
            prefsIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        }
        context.startActivity(prefsIntent);
    }

    /**
     * Callers that add flags must OR them in, as exitToConversations does, or CLEAR_TOP is lost.
     */
    public static Intent conversationListIntent(final Context context) {
        final Intent intent = new Intent(context, ConversationListActivity.class);
        intent.setAction("com.valnelin.sms.ACTION_VIEW_CONVERSATION_LIST");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PlatformCompat.getInstance().prepareIntent(intent);
        return intent;
    }

    /**
     * SINGLE_TOP makes an already-visible message list receive this intent through onNewIntent
     * instead of a new instance being created; the conversation id travels as a long extra.
     */
    public static Intent conversationIntent(final Context context,
                                     final long conversationId) {
        final Intent intent = new Intent(context, MessageListActivity.class);
        intent.setAction("com.valnelin.sms.ACTION_VIEW_CONVERSATION");
        intent.putExtra("com.valnelin.sms.EXTRA_CONVERSATION_ID", conversationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PlatformCompat.getInstance().prepareIntent(intent);
        return intent;
    }

    /**
     * NEW_TASK lets this start from non-activity contexts, and the other flags open the popup
     * without animation and keep it out of the recents list.
     */
    public static Intent popupNotificationIntent(final Context context) {
        final Intent intent = new Intent(context, MessagePopupNotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * CLEAR_WHEN_TASK_RESET drops the compose screen from its task when that task is reset.
     */
    public static Intent composeMessageIntent(final Context context) {
        final Intent intent = new Intent(context, ComposeMessageActivity.class);
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }

    /**
     * No NEW_TASK flag is set, so a non-activity caller must add it. The fragment extras are only
     * added on Honeycomb and later.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Intent notificationPreferencesIntent(final Context context) {
        final Intent intent = new Intent(context, MessageNotificationPreferencesActivity.class);
        if (PlatformCompat.atLeastHoneycomb) {
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                    MessageNotificationPreferencesActivity.DEFAULT_FRAGMENT_NAME);
        }
        return intent;
    }

    /**
     * The same address is stored under both extra keys. conversation must be non-null because its
     * field is read directly.
     */
    public static Intent notificationIntent(final Context context,
                                     final Contact conversation) {
        Intent intent = notificationPreferencesIntent(context);
        intent.putExtra("com.valnelin.sms.EXTRA_NOTIFICATION_SOURCE",
                conversation.address);
        intent.putExtra("com.valnelin.sms.EXTRA_CONTACT_ADDRESS",
                conversation.address);
        return intent;
    }

    /**
     * Carries only the contact address, so the target screen must find the contact from that
     * string.
     */
    public static Intent contactPreferenceIntent(final Context context,
                                          final Contact conversation) {
        final Intent intent = new Intent(context, ConfigureMessageListPreferenceActivity.class);
        intent.putExtra("com.valnelin.sms.EXTRA_CONTACT_ADDRESS",
                conversation.address);
        return intent;
    }

    /**
     * Uses the encoded password from the "Preferences" store, allows the user to abort, and
     * returns its result with request code 7.
     */
    public static void requestPrivateUnlock(final Activity activity) {
        final AppPreferences prefs = AppPreferences.getInstance();
        final SqlPreferences preferences = prefs.getPreferences("Preferences");
        ActivityLauncher.startLockForResult(activity,
                preferences.readEncodedString("encryptedPrivatePassword"),
                true, 7);
    }

    /**
     * The retry limit is 5 when lockCheckMaximumTries is set and -1 otherwise, and the theme extra
     * is added after the unlock intent is built. The result comes back to the activity's
     * onActivityResult under requestCode. ActivityCompat passes the custom animation bundle only
     * where the platform supports it.
     */
    public static void startLockForResult(final Activity activity,
                                          final String encryptedPassword,
                                          final boolean canAbort,
                                          final int requestCode) {
        final AppPreferences prefs = AppPreferences.getInstance();
        final Intent intent = SmartLockerActivity.createUnlockIntent(activity,
                encryptedPassword, canAbort, prefs.getBooleanPreference("lockActivityAutoUnlock"),
                prefs.getBooleanPreference("lockCheckMaximumTries") ? 5 : -1,
                prefs.getBooleanPreference("unlockWithFingerprint"));
        intent.putExtra("com.valnelin.ACTIVITY_THEME", prefs.getActivityTheme());
        ActivityCompat.startActivityForResult(activity, intent, requestCode,
                ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.appear, R.anim.zoom_out).toBundle());
    }

    /**
     * Differs from startLockForResult by building a configure intent, which has no abort option
     * and no fingerprint setting; the retry limit, theme and animation are handled the same way.
     */
    public static void startLockForResultDefault(final Activity activity,
                                                 final String encryptedPassword,
                                                 final int requestCode) {
        final AppPreferences prefs = AppPreferences.getInstance();
        final Intent intent = SmartLockerActivity.createConfigureIntent(activity,
                encryptedPassword,
                prefs.getBooleanPreference("lockActivityAutoUnlock"),
                prefs.getBooleanPreference("lockCheckMaximumTries") ? 5 : -1);
        intent.putExtra("com.valnelin.ACTIVITY_THEME", prefs.getActivityTheme());
        ActivityCompat.startActivityForResult(activity, intent, requestCode,
                ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.appear, R.anim.zoom_out).toBundle());
    }
}
