/*
 * Keeps one process-wide object over SQL-backed preference stores, grouped by kind: a flat
 * "Preferences" store with built-in defaults, "Metadata", per-contact "Signatures", per-number
 * "Notifications" and "Appearances", and "ExternalFonts". initialize must be called with the
 * Application; getInstance blocks other threads until that has happened. Per-contact lookups check
 * the kind map for the contact's address and otherwise fall back to a "_default" entry. The two
 * factory overrides pick the subclass whose populate supplies each entry's defaults. Lock flags
 * and the resolved theme style id are held in fields on the instance, not in the stores.
 */
package com.valnelin.sms.fonts;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.text.format.DateFormat;

import com.valnelin.ExtendedEditor;
import com.valnelin.SqlPreferenceManager;
import com.valnelin.SqlPreferences;
import com.valnelin.ThemeAttrs;
import com.valnelin.sms.R;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.receiver.WaitForLockAgainReceiver;
import com.valnelin.sms.service.WaitForLockAgainService;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.FileLogger;
import com.valnelin.utils.PlatformCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AppPreferences extends SqlPreferenceManager {
    /**
     * Assigned by initialize; readers go through getInstance, which waits on lock while this is
     * null.
     */
    protected static AppPreferences instance;
    /**
     * Monitor for the wait/notify handshake between initialize and getInstance.
     */
    protected static final Object lock = new Object();
    /**
     * Bit 1 of the flags passed to applyLockFlags and clearLockFlags. Field only: these flags are
     * not written to any preference store.
     */
    public boolean mainLockEnabled = true;
    /**
     * Bit 2 of the same flags.
     */
    public boolean secondaryLockEnabled = true;
    /**
     * Zero means the theme has not been resolved yet, so getActivityTheme will resolve it on its
     * next call.
     */
    private int cachedTheme = 0;

    /**
     * Builds a new instance, then wakes every thread blocked in getInstance. A second call
     * replaces the instance. The returned value is the object just built, because instance is
     * non-null by then.
     */
    public static synchronized AppPreferences initialize(Application application) {
        FileLogger.log("PREF", "Initializing preferences");
        instance = new AppPreferences(application);
        synchronized (lock) {
            lock.notifyAll();
        }
        return getInstance();
    }

    /**
     * Loops while no instance exists, so a wakeup before initialize has assigned it just waits
     * again. Interruption is swallowed and waiting continues, so a caller blocks until initialize
     * runs.
     */
    public static AppPreferences getInstance() {
        synchronized (lock) {
            while (instance == null) try {
                FileLogger.log("PREF", "Waiting for preferences");
                lock.wait();
            } catch (InterruptedException e) {}
        }
        return instance;
    }

    /**
     * Loads the Notifications and Appearances kinds at construction, keyed by their source columns
     * "notificationSource" and "appearanceSource".
     */
    private AppPreferences(Context context) {
        super(context, new AppDatabaseHelper(context));

        loadKinds("Notifications", "notificationSource");
        loadKinds("Appearances", "appearanceSource");
    }

    /**
     * All these typed getters read the "Preferences" store, which createSimplePrefs backs with
     * PreferenceDefaults. The read* forms take no caller default; the WithDefault and getLong
     * forms pass one explicitly.
     */
    public final String getStringPreference(String key) {
        return getPreferences("Preferences").readString(key);
    }

    public final String getStringPreferenceWithDefault(String key, String def) {
        return getPreferences("Preferences").getString(key, def);
    }

    public final boolean getBooleanPreference(String key) {
        return getPreferences("Preferences").readBoolean(key);
    }

    public final int getIntPreference(String key) {
        return getPreferences("Preferences").readInt(key);
    }

    public final int getIntPreferenceWithDefault(String key, int def) {
        return getPreferences("Preferences").getInt(key, def);
    }

    public final long getLongPreference(String key, long def) {
        return getPreferences("Preferences").getLong(key, def);
    }

    /**
     * The cast holds because createKindPrefs builds an Appearance or a subclass of it for every
     * Appearances value.
     */
    public final Appearance getAppearance(String number) {
        return (Appearance) getKindPrefs("Appearances", "appearanceSource", number);
    }

    /**
     * The cast holds because createKindPrefs builds a NotificationConfig or a subclass of it for
     * every Notifications value.
     */
    public final NotificationConfig getNotification(String number) {
        return (NotificationConfig) getKindPrefs("Notifications", "notificationSource", number);
    }

    @Override
    protected final SimplePreferences createSimplePrefs(String kind) {
        SimplePreferences result;

        // "Preferences" gets the subclass that fills in app defaults. "Metadata" keeps the base
        // store but is excluded from export.
        if (kind.equals("Preferences")) {
            result = new PreferenceDefaults();
        } else {
            result = super.createSimplePrefs(kind);

            if (kind.equals("Metadata")) {
                result.exportable = false;
            }
        }

        return result;
    }

    @Override
    protected final KindPreferences createKindPrefs(String kind, String source, String value) {
        KindPreferences result;

        // Values beginning with "_" name built-in entries; any other value is a contact key. For
        // example, "_error" yields ErrorNotification, and "5551234" yields
        // NotificationConfig("5551234"). "_default" has no branch of its own and also becomes a
        // plain NotificationConfig.
        if (kind.equals("Notifications")) {
            if (value.equals("_delivered")) {
                result = new DeliveredNotification();
            } else if (value.equals("_error")) {
                result = new ErrorNotification();
            } else if (value.equals("_private")) {
                result = new PrivateNotification();
            } else if (value.equals("_reminder")) {
                result = new ReminderNotification();
            } else {
                result = new NotificationConfig(value);
            }
        } else if (kind.equals("Appearances")) {
            // "_popup" adds popup settings and "_default" uses the theme-based base defaults. Any
            // other value is a ContactAppearance, which seeds itself from "_default".
            if (value.equals("_popup")) {
                result = new PopupAppearance();
            } else if (value.equals("_default")) {
                result = new Appearance("_default");
            } else {
                result = new ContactAppearance(value);
            }
        } else {
            result = super.createKindPrefs(kind, source, value);

            // Other kinds use the base entry type, and external font entries are excluded from
            // export.
            if (kind.equals("ExternalFonts")) {
                result.exportable = false;
            }
        }

        return result;
    }

    /**
     * Clears the lock flags selected by the bits (1 = main, 2 = secondary). A broadcast goes out
     * only if a flag actually changed. For example, flags 3 with both flags enabled clears both,
     * notification becomes 2, and one broadcast is sent. Relocking is then scheduled whether or
     * not anything changed.
     */
    public final void applyLockFlags(int flags) {
        int notification = 0;

        if ((flags & 1) == 1 && mainLockEnabled) {
            mainLockEnabled = false;
            ++notification;
        }
        if ((flags & 2) == 2 && secondaryLockEnabled) {
            ++notification;
            secondaryLockEnabled = false;
        }

        if (notification > 0) {
            MessageUtils.sendLocalBroadcast(context, new Intent("com.valnelin.sms.ACTION_LOCK_STATUS_CHANGED"));
        }

        final Context context = this.context;
        final AppPreferences preferences = AppPreferences.getInstance();
        // Mode 1 starts a service; mode 2 arms an alarm. Any other mode schedules nothing. The
        // default mode is 1 (see PreferenceDefaults).
        int action = preferences.getIntPreference("lockActivityMode");
        if (action == 1) {
            context.startService(WaitForLockAgainService.createIntent(context));
        } else if (action == 2) {
            int timeout = preferences.getIntPreference("timeoutForLock");
            AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            // timeoutForLock is in seconds: the default 120 becomes 120000 ms past the current
            // wall-clock time. RTC alarms do not wake a sleeping device.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + timeout * 1000, WaitForLockAgainReceiver.createLockTimerIntent(context));
        }
    }

    /**
     * Restores the lock flags selected by the bits; the bit meanings match applyLockFlags. It
     * broadcasts only on an actual change and schedules nothing.
     */
    public final void clearLockFlags(int flags) {
        int notification = 0;

        if ((flags & 1) == 1 && !mainLockEnabled) {
            mainLockEnabled = true;
            ++notification;
        }
        if ((flags & 2) == 2 && !secondaryLockEnabled) {
            ++notification;
            secondaryLockEnabled = true;
        }

        if (notification > 0) {
            MessageUtils.sendLocalBroadcast(context, new Intent("com.valnelin.sms.ACTION_LOCK_STATUS_CHANGED"));
        }
    }

    public final int getActivityTheme() {
        // Resolved lazily from the stored "activityTheme" name on the first call after a reset.
        if (cachedTheme == 0) {
            loadActivityTheme(getPreferences("Preferences").readString("activityTheme"));
        }

        return cachedTheme;
    }

    /**
     * Sets cachedTheme to the style id of the named theme if that theme is unlocked. If the theme
     * is locked or the name resolves to no style, it falls back to R.style.theme_flat, so the
     * cache is non-zero afterwards.
     */
    public final void loadActivityTheme(String themeName) {
        cachedTheme = 0;

        if (MessageUtils.isThemeUnlocked(context, themeName)) {
            cachedTheme = MessageUtils.getStyleId(context, themeName);
        }

        if (cachedTheme == 0) {
            cachedTheme = R.style.theme_flat;
        }
    }

    /**
     * Stores code under the operation number's string key in "Metadata" and reports whether the
     * stored value changed. A missing key reads as 0. For example, (5, 0) on an empty store writes
     * nothing and returns false. (5, 2) then writes and returns true, and repeating it returns
     * false.
     */
    public final boolean setMetadataValue(int operation, int code) {
        boolean result = false;
        SqlPreferences preferences = getPreferences("Metadata");
        int value = preferences.getInt(String.valueOf(operation), 0);

        if (value != code) {
            result = true;
            preferences.newEditor().setInt(String.valueOf(operation), code).apply();
        }

        return result;
    }

    /**
     * A null contact, or one whose address has no Appearances entry, gets the shared "_default"
     * appearance.
     */
    public final Appearance getAppearanceFor(Contact conversation) {
        Appearance result;

        if (conversation == null) {
            result = getAppearance("_default");
        } else {
            String key = conversation.address;

            if (getKindMap("Appearances").containsKey(key)) {
                result = getAppearance(key);
            } else {
                result = getAppearance("_default");
            }
        }

        return result;
    }

    /**
     * Looks up a per-contact signature by address. If there is none, it uses the global
     * "personalSignature" preference, and if that is absent too, the string resource. contact must
     * not be null.
     */
    public final String getSignature(Contact contact) {
        return getPreferences("Signatures").getString(contact.address, getPreferences("Preferences").getString("personalSignature", context.getString(R.string.pref_signature_default)));
    }

    public final void setSignature(Contact conversation, String sign) {
        ExtendedEditor editor = getPreferences("Signatures").newEditor();

        // A null signature removes the contact's entry, so getSignature falls back to the global
        // signature again.
        if (sign == null) {
            editor.removeKey(conversation.address);
        } else {
            editor.setString(conversation.address, sign);
        }

        editor.apply();
    }

    /**
     * A null number gets "_default". Otherwise the number is resolved to a contact, whose address
     * is the lookup key. A hidden contact always gets "_private", even if it has a custom entry.
     * lookupByNumber must return a non-null contact, because its fields are read directly.
     */
    public final NotificationConfig getNotificationFor(String number) {
        FileLogger.log("GET", "Getting notification for " + number);
        NotificationConfig result;

        if (number == null) {
            result = getNotification("_default");
        } else {
            Contact contact = ContactLookup.getInstance().lookupByNumber(number);
            String key = contact.address;
            FileLogger.log("GET", "Contact of " + number + " is " + contact.title + " (" + contact.id + ", " + key + ")");

            if (contact.hidden) {
                result = getNotification("_private");
            } else if (getKindMap("Notifications").containsKey(key)) {
                FileLogger.log("GET", "Custom notification found for " + key);
                result = getNotification(key);
            } else {
                FileLogger.log("GET", "No custom notification for " + key);
                result = getNotification("_default");
            }
        }

        return result;
    }

    /**
     * Built-in "_private" entry: starts from the base notification defaults and replaces the icon,
     * sound, vibration and privacy values, and sets the secret flag.
     */
    public final class PrivateNotification extends NotificationConfig {

        PrivateNotification() {
            super("_private");
        }

        @Override
        protected final synchronized void populate(Map<String, Object> values) {
            super.populate(values);
            values.put("notifyIcon", getResourceName(com.valnelin.sms.R.drawable.ic_stat_notify_private));
            values.put("playSound", true);
            values.put("soundUri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
            values.put("vibration", 1);
            values.put("vibratePattern", context.getString(com.valnelin.sms.R.string.vibrate_pattern_mshort));
            values.put("privacyMode", 0);
            values.put("makePrivateNotificationSecret", Boolean.TRUE);
        }

        @Override
        protected final int getDefaultIcon() {
            return com.valnelin.sms.R.drawable.ic_stat_notify_private;
        }
    }

    /**
     * Built-in "_reminder" entry: keeps the base icon and turns vibration off while keeping sound
     * on.
     */
    public final class ReminderNotification extends NotificationConfig {

        ReminderNotification() {
            super("_reminder");
        }

        @Override
        protected final synchronized void populate(Map<String, Object> values) {
            super.populate(values);
            values.put("playSound", true);
            values.put("soundUri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
            values.put("vibration", 0);
            values.put("vibratePattern", context.getString(com.valnelin.sms.R.string.vibrate_pattern_mshort));
        }
    }

    /**
     * Built-in "_delivered" entry: delivered icon, with LED and vibration turned off.
     */
    public final class DeliveredNotification extends NotificationConfig {

        DeliveredNotification() {
            super("_delivered");
        }

        @Override
        protected final synchronized void populate(Map<String, Object> values) {
            super.populate(values);
            values.put("notifyIcon", getResourceName(com.valnelin.sms.R.drawable.ic_stat_notify_delivered));
            values.put("showNotificationLed", false);
            values.put("vibration", 0);
        }

        @Override
        protected final int getDefaultIcon() {
            return com.valnelin.sms.R.drawable.ic_stat_notify_delivered;
        }
    }

    /**
     * Built-in "_error" entry: failure icon, with LED and vibration turned off.
     */
    public final class ErrorNotification extends NotificationConfig {

        ErrorNotification() {
            super("_error");
        }

        @Override
        protected final synchronized void populate(Map<String, Object> values) {
            super.populate(values);
            values.put("notifyIcon", getResourceName(com.valnelin.sms.R.drawable.ic_stat_notify_failed));
            values.put("showNotificationLed", false);
            values.put("vibration", 0);
        }

        @Override
        protected final int getDefaultIcon() {
            return com.valnelin.sms.R.drawable.ic_stat_notify_failed;
        }
    }

    public final class ContactAppearance extends Appearance {

        public ContactAppearance(String id) {
            super(id);
        }

        @Override
        protected final synchronized void populate(Map<String, Object> values) {
            addMessageDefaults(values);
            copyFrom(getAppearance("_default"));
        }
    }

    /**
     * Base appearance: every color default comes from an attribute of the active activity theme,
     * with an ARGB fallback when the attribute is missing (0xFF000000 is opaque black).
     */
    public class Appearance extends KindPreferences {

        public Appearance(String id) {
            super("Appearances", "appearanceSource", id);
        }

        @Override
        protected synchronized void populate(Map<String, Object> values) {
            super.populate(values);
            values.put("conversation_senderTextColor", resolveThemeColor(R.attr.ConversationSenderForeground, 0xFF000000));
            values.put("conversation_senderTextFamily", "normal");
            values.put("conversation_senderTextSize", 16);
            values.put("conversation_snippetTextFamily", "normal");
            values.put("conversation_snippetTextSize", 12);
            values.put("conversation_snippetTextColor", resolveThemeColor(R.attr.ConversationSnippetForeground, 0xFF000000));
            values.put("conversation_dateTextFamily", "monospace");
            values.put("conversation_dateTextStyle", android.graphics.Typeface.NORMAL);
            values.put("conversation_dateTextSize", 10);
            values.put("conversation_dateTextColor", resolveThemeColor(R.attr.ConversationDateForeground, 0xFF000000));
            values.put("conversation_showTotal", true);
            values.put("conversation_showUnread", true);
            values.put("conversation_backgroundColor", resolveThemeColor(R.attr.ConversationBackground, 0xFFFFFFFF));
            values.put("conversation_showArrows", true);
            addMessageDefaults(values);
        }

        /**
         * Shared by Appearance and ContactAppearance, so conversation views and per-contact
         * message views get the same message, date and edit-box defaults.
         */
        protected final void addMessageDefaults(Map<String, Object> values) {
            values.put("message_inboxTextFamily", "normal");
            values.put("message_inboxTextStyle", Typeface.NORMAL);
            values.put("message_inboxTextSize", 14);
            values.put("message_inboxTextColor", resolveThemeColor(R.attr.InboxMessageForeground, 0xFF000000));
            // A fallback of 0 is a fully transparent ARGB color, so a theme without this attribute
            // gives no inbox background tint.
            values.put("message_inboxBackground", resolveThemeColor(R.attr.InboxColorFilter, 0));
            values.put("message_outboxTextFamily", "normal");
            values.put("message_outboxTextStyle", Typeface.NORMAL);
            values.put("message_outboxTextSize", 14);
            values.put("message_outboxTextColor", resolveThemeColor(R.attr.OutboxMessageForeground, 0xFF000000));
            values.put("message_outboxBackground", resolveThemeColor(R.attr.OutboxColorFilter, 0));
            values.put("message_dateTextFamily", "monospace");
            values.put("message_dateTextColor", resolveThemeColor(R.attr.MessageListDateForeground, 0xFF000000));
            values.put("message_dateTextStyle", Typeface.NORMAL);
            values.put("message_dateTextSize", 10);
            values.put("message_linkTextColor", resolveThemeColor(R.attr.LinkTextColor, 0xFF0000FF));
            values.put("message_style", 2);
            values.put("message_backgroundMode", 0);
            values.put("editBox_textFamily", "normal");
            values.put("editBox_textStyle", Typeface.NORMAL);
            values.put("editBox_textSize", 14);
            values.put("editBox_textColor", resolveThemeColor(R.attr.EditTextForeground, 0xFF000000));
            // Whether the action bar is colorized also follows the active theme, not a fixed
            // value.
            values.put("message_colorizeActionBar", ThemeAttrs.getCustomActionBarFlag(context, getActivityTheme()));
        }

        /**
         * Calls getActivityTheme, so resolving a color can trigger the lazy theme load.
         */
        protected final int resolveThemeColor(int attrId, int defval) {
            return ThemeAttrs.getColorFromAttr(context, getActivityTheme(), attrId, defval);
        }
    }

    /**
     * Built-in "_popup" appearance: keeps the theme-based defaults and adds popup settings. It
     * overrides the edit-box text color with fixed black, whatever the theme.
     */
    public final class PopupAppearance extends Appearance {

        public PopupAppearance() {
            super("_popup");
        }

        @Override
        protected final synchronized void populate(Map<String, Object> values) {
            super.populate(values);
            values.put("popup_backgroundMode", 0);
            values.put("popup_titleFamily", "normal");
            values.put("popup_titleSize", 20);
            values.put("popup_titleStyle", 0);
            values.put("popup_titleColor", 0xFF000000);
            values.put("popup_textFamily", "normal");
            values.put("popup_textSize", 14);
            values.put("popup_textStyle", 0);
            values.put("popup_textColor", Color.BLACK);
            values.put("popup_linkTextColor", resolveThemeColor(R.attr.LinkTextColor, 0xFF0000FF));
            values.put("editBox_textFamily", "normal");
            values.put("editBox_textStyle", Typeface.NORMAL);
            values.put("editBox_textSize", 14);
            values.put("editBox_textColor", Color.BLACK);
            values.put("popup_style", 1);
            values.put("popup_transitionAnim", 1);
        }
    }

    /**
     * key always equals the kind value passed to the constructor.
     */
    public class NotificationConfig extends KindPreferences implements Cloneable {
        public final String key;

        NotificationConfig(String kindValue) {
            super("Notifications", "notificationSource", kindValue);
            key = kindValue;
        }

        @Override
        public Object clone() {
            return copy();
        }

        /**
         * Names beginning with "_" are the reserved built-in entries, as opposed to contact keys.
         */
        public final boolean isBuiltIn() {
            return kindValue.startsWith("_");
        }

        @Override
        protected synchronized void populate(Map<String, Object> values) {
            values.put("notifyIcon", getResourceName(R.drawable.ic_stat_notify_tech));
            values.put("privacyMode", 3);
            values.put("showNotificationLed", true);
            values.put("ledColor", 0xFF0000);
            values.put("playSound", true);
            values.put("soundUri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
            values.put("vibration", 1);
            values.put("vibratePattern", context.getString(R.string.vibrate_pattern_mshort));
            values.put("soundOnCall", true);
            values.put("vibrateOnCall", false);
            values.put("useCustomTickerMessage", false);
        }

        /**
         * Builds a plain NotificationConfig with the same key, copies the values, and clears
         * persistent. The copy is always the base class, so a copy of ErrorNotification, for
         * example, falls back to the base tech icon instead of the failure icon.
         */
        public final NotificationConfig copy() {
            NotificationConfig result = new NotificationConfig(key);
            result.copyFrom(this);
            result.persistent = false;

            return result;
        }

        protected int getDefaultIcon() {
            return R.drawable.ic_stat_notify_tech;
        }

        /**
         * Gets the resource id for the icon set by the user.
         */
        public final int getIconResource() {
            // Converts the stored icon name into a drawable id. A result of 0 or less (name not
            // found) falls back to the subclass's default icon.
            int iconRes = getResourceId("drawable", readString("notifyIcon"));

            if (iconRes <= 0) {
                return getDefaultIcon();
            } else {
                return iconRes;
            }
        }
    }

    /**
     * Defaults for the flat "Preferences" store. Some depend on the device when populate runs: the
     * 24-hour clock setting, the locale language and PlatformCompat version flags.
     */
    final class PreferenceDefaults extends SimplePreferences {

        PreferenceDefaults() {
            super("Preferences");
        }

        @Override
        protected final synchronized void populate(Map<String, Object> values) {
            values.put("askConfirmOnDeletion", Boolean.TRUE);
            values.put("showToastOnSent", Boolean.TRUE);
            values.put("notifyOnError", Boolean.TRUE);
            values.put("globalNotificationEnabled", Boolean.TRUE);
            values.put("globalPopupEnabled", NotificationDefaults.defaultPopupEnabled);
            values.put("globalNotificationType", 1);
            values.put("messageSortType", 3);
            values.put("splitMessagesWhenSending", Boolean.FALSE);
            values.put("requestDeliveredReport", Boolean.FALSE);
            values.put("notifyOnDelivered", Boolean.TRUE);
            values.put("showClearOnEditText", Boolean.TRUE);
            values.put("closePopupOnSelect", Boolean.FALSE);
            values.put("lockActivityWithPassword", Boolean.FALSE);
            // Read by applyLockFlags: 1 starts the relock service, and 2 uses timeoutForLock as an
            // alarm delay in seconds.
            values.put("lockActivityMode", 1);
            values.put("lockActivityAutoUnlock", false);
            values.put("unlockWithFingerprint", true);
            values.put("timeoutForLock", 120);
            values.put("customReminderNotification", Boolean.FALSE);
            values.put("showPopupWhenInUse", Boolean.TRUE);
            values.put("showHeadsUpNotification", NotificationDefaults.defaultHeadsUpNotification);
            values.put("hyperlinkInPopup", Boolean.TRUE);
            values.put("personalSignatureEnabled", Boolean.FALSE);
            // Stored as a resource name, which getActivityTheme later resolves back to a style id.
            values.put("activityTheme", getResourceName(R.style.theme_flat));
            values.put("hideTimeWhenCloseToEachOther", Boolean.TRUE);
            values.put("capitalizeSentences", Boolean.TRUE);
            values.put("showMessage24HourTime", DateFormat.is24HourFormat(context));
            values.put("emoticonsTheme", 2);
            values.put("quickReplyInPopup", Boolean.TRUE);
            values.put("globalPrivacyMode", Boolean.FALSE);
            values.put("pictureBitmapType", 2);
            values.put("textToSpeechLanguage", Locale.getDefault().getLanguage());
            values.put("textToSpeechRate", 1.0f);
            values.put("adjustmentTimeOfReceivedMessages", 0);
            values.put("notificationHideStatusBarText", Boolean.FALSE);
            values.put("notificationReminder", Boolean.TRUE);
            values.put("notificationReminderFrequency", 300);
            values.put("notificationReminderTimes", 2);
            values.put("markAsReadOnDismissNotification", Boolean.FALSE);
            values.put("keepAndroidMessagesUpdated", Boolean.TRUE);
            values.put("deleteOldMessages", Boolean.FALSE);
            values.put("deleteOldMessagesLimit", 1000);
            values.put("observeContentUpdates", Boolean.FALSE);
            values.put("notificationMarkAsRead", Boolean.TRUE);
            values.put("notificationDelete", Boolean.TRUE);
            values.put("customNotificationView", !PlatformCompat.atLeastJellyBean);
            values.put("popupSpeakMessage", true);
            values.put("popup_exitAnim", getResourceName(R.anim.slide_out_disappear_down));
            values.put("lockCheckMaximumTries", true);
            values.put("disableStockNotifications", PlatformCompat.atLeastKitKat ? false : true);
            values.put("closeKeyboardOnSend", Boolean.TRUE);
            values.put("closePopupWhenSending", Boolean.FALSE);
            values.put("smileyKeyOnKeyboard", Boolean.TRUE);
            values.put("reportError", true);
            values.put("notifySentPeriodLength", 30);
            values.put("emojiTheme", 0);
            values.put("trashEnabled", Boolean.TRUE);
            values.put("showUndobarOnDelete", Boolean.TRUE);
            values.put("undobarOnDeletePosition", -1);
            values.put("deleteTrashMessagesAfter", 30);
            values.put("notifySentEnabled", Boolean.FALSE);
            values.put("showSmileyButton", Boolean.TRUE);
            values.put("showOnlyContactsWithMobile", Boolean.FALSE);
            values.put("composeFloatingButton", Boolean.TRUE);
            values.put("hideTextEditorOnScroll", Boolean.TRUE);
            values.put("navigationBarColorize", PlatformCompat.atLeastLollipop);
        }
    }

    /**
     * Skips the "_"-prefixed built-in entries and resolves each remaining key to a contact. The
     * cast to ContactAppearance relies on createKindPrefs. If two keys resolve to equal contacts,
     * the later put replaces the earlier one.
     */
    public final Map<Contact, ContactAppearance> getContactAppearances() {
        Map<String, KindPreferences> appearances = getKindMap("Appearances");
        Map<Contact, ContactAppearance> result = new HashMap<>();
        ContactLookup contactLookup = ContactLookup.getInstance();
        Appearance appearanceTemp;

        for (Map.Entry<String, KindPreferences> appearance : appearances.entrySet()) {
            appearanceTemp = (Appearance) appearance.getValue();

            if (!appearanceTemp.kindValue.startsWith("_")) {
                result.put(contactLookup.lookupByNumber(appearance.getKey()), (ContactAppearance) appearance.getValue());
            }
        }

        return result;
    }

    /**
     * Same shape as getContactAppearances, using isBuiltIn to skip reserved entries.
     */
    public final Map<Contact, NotificationConfig> getContactNotifications() {
        Map<String, KindPreferences> notifications = getKindMap("Notifications");
        Map<Contact, NotificationConfig> result = new HashMap<>();
        ContactLookup contactLookup = ContactLookup.getInstance();
        NotificationConfig notificationTemp;

        for (Map.Entry<String, KindPreferences> notification : notifications.entrySet()) {
            notificationTemp = (NotificationConfig) notification.getValue();

            if (!notificationTemp.isBuiltIn()) {
                result.put(contactLookup.lookupByNumber(notification.getKey()), (NotificationConfig) notification.getValue());
            }
        }

        return result;
    }

    /**
     * Every entry in "Signatures" is treated as an address mapped to a String signature.
     */
    public final Map<Contact, String> getContactSignatures() {
        SqlPreferences preferences = getPreferences("Signatures");
        Map<Contact, String> map = new HashMap<>();
        ContactLookup contactLookup = ContactLookup.getInstance();

        Map<String, ?> preferenceValues = preferences.getAll();
        for (Map.Entry<String, ?> preference : preferenceValues.entrySet()) {
            map.put(contactLookup.lookupByNumber(preference.getKey()), (String) preference.getValue());
        }

        return map;
    }

    /**
     * Commits every existing font entry with editor flags set to 1, then empties the in-memory
     * map. After that it creates one entry per font reported by the pack manager, keyed by font
     * name.
     */
    public final void replaceExternalFonts(FontPackManager fontPackManager) {
        Map<String, KindPreferences> fonts = getKindMap("ExternalFonts");
        for (KindPreferences font : fonts.values()) {
            SqlPreferenceManager.Editor kindEditor = font.createEditor();
            kindEditor.flags = 1;
            kindEditor.commit();
        }
        fonts.clear();

        ExtendedEditor editor;
        for (FontPackManager.ExternalFont fontTemp : fontPackManager.getExternalFonts()) {
            editor = getKindPrefs("ExternalFonts", "fontName", fontTemp.fontName).newEditor();

            // packageName is written only when present; fontFile is written for every font.
            if (fontTemp.packageName != null) {
                editor.setString("packageName", fontTemp.packageName);
            }
            editor.setString("fontFile", fontTemp.fileName);
            editor.commit();
        }
    }
}
