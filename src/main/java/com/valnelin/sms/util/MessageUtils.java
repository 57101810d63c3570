/*
 * Static helpers for the messaging UI: device and default-app checks, SMS length counting, date
 * and time labels, message ID extraction, in-process event broadcasting, contact flag lookups, and
 * checks for whether a theme or font pack is unlocked. The three date formatters share dayNumber
 * and dateFormatFor, so their today, yesterday and last-week boundaries follow the device's local
 * calendar rather than UTC. The broadcast helpers all go through LocalBroadcastManager, and
 * broadcastEvent uses the same action string that registerReceiver listens for. updateMessages
 * holds the repository lock for the whole batch and releases it in a finally block.
 */
package com.valnelin.sms.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.sms.R;
import com.valnelin.sms.SmartSMSApplication;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.FontPackManager;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.utils.PlatformCompat;
import app.common.primitives.Longs;
import app.lazy.Seqs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

public final class MessageUtils {

    /**
     * A phone type of NONE means the device has no telephony radio, so the user is warned in a
     * dialog.
     */
    public static void warnIfNoTelephony(Activity activity) {
        boolean hasTelephony = ((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        if (!hasTelephony) {
            StyledDialogBuilder.warningDialog(activity)
                    .setMessageRes(R.string.message_missing_telephony)
                    .show2();
        }
    }

    /**
     * Before KitKat every app counts as the default; if the lookup throws, the result stays false.
     */
    @TargetApi(19)
    public static boolean isDefaultSmsApp(Context context) {
        boolean isDefaultSmsApp = false;
        if (PlatformCompat.atLeastKitKat) {
            try {
                String myPackageName = context.getPackageName();
                String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
                isDefaultSmsApp = defaultSmsPackage != null && defaultSmsPackage.equals(myPackageName);
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        } else {
            isDefaultSmsApp = true;
        }
        return isDefaultSmsApp;
    }

    /**
     * A negative day count gives a time in the past.
     */
    public static long timeAfterDays(int days) {
        return System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS * days;
    }

    public static long thirtyDaysAgoMillis() {
        return System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS * 30;
    }

    /**
     * Calendar months are zero-based, and only the hour and minute are set to zero; seconds and
     * milliseconds keep the current time's values.
     */
    private static long dateToMillis(int day, int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 0, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Returns the number of SMS parts the text needs, or 0 for null or empty text.
     */
    public static int smsLength(String text) {
        int[] counts = TextUtils.isEmpty(text) ?
                null : SmsMessage.calculateLength(text, false);
        return counts == null ? 0 : counts[0];
    }

    public static final Pattern DATE_YEAR_PATTERN = Pattern.compile("y+|Y+");

    /**
     * The custom pattern, or "dd MMM yyyy" if none is set, has its year letters removed for dates
     * in the current year, so the default becomes "dd MMM".
     */
    private static String dateFormatFor(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        String pattern = AppPreferences.getInstance().getStringPreferenceWithDefault("customDateFormat", null);
        if (pattern == null) {
            pattern = "dd MMM yyyy";
        }
        if (calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            // Hide year if it's the current year
            pattern = DATE_YEAR_PATTERN
                    .matcher(pattern)
                    .replaceAll("")
                    .trim();
        }

        return pattern;
    }

    /**
     * Compares local day numbers. For example, with today at 19000, 18999 is labelled yesterday
     * and 18994 through 18998 get a weekday name. Anything older gets a full date. A future date
     * also passes the last-week test and gets a weekday name.
     */
    public static CharSequence formatRelativeDate(Context context, long dateMillis) {
        final long today = dayNumber(Calendar.getInstance());
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(dateMillis);
        final long target = dayNumber(dateCal);

        CharSequence dateStr = null;
        if (target == today) {
            dateStr = context.getString(R.string.day_today);
        } else if (target == today - 1) {
            dateStr = context.getString(R.string.day_yesterday);
        } else if (target >= today - 6) {
            dateStr = dayName(context, dateCal.get(Calendar.DAY_OF_WEEK));
        } else {
            dateStr = null;
        }

        if (dateStr != null) {
            return dateStr;
        } else {
            return DateFormat.format(dateFormatFor(dateCal), dateMillis);
        }
    }

    /**
     * Same-day times show only the clock time, in 24-hour format if that preference is set. Older
     * dates use the shared date pattern with no time.
     */
    public static CharSequence formatRelativeTime(Context context, long millis) {
        final long today = dayNumber(Calendar.getInstance());
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(millis);
        final long targetNumber = dayNumber(target);

        String timeFormat = null;
        if (targetNumber == today) {
            boolean showClock24 = AppPreferences.getInstance()
                    .getBooleanPreference("showMessage24HourTime");
            timeFormat = showClock24 ? "kk:mm" : "h:mmaa";
        } else if (targetNumber == today - 1) {
            return context.getString(R.string.day_yesterday);
        } else if (targetNumber >= today - 6) {
            return MessageUtils.dayName(context, target.get(Calendar.DAY_OF_WEEK));
        } else {
            timeFormat = dateFormatFor(target);
        }

        return DateFormat.format(timeFormat, millis);
    }

    /**
     * The day words are wrapped in single quotes so DateFormat copies them literally, giving for
     * example "'Today', h:mmaa".
     */
    public static CharSequence formatDateTime(Context context, long millis) {
        final long today = dayNumber(Calendar.getInstance());
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(millis);
        final long targetNumber = dayNumber(target);

        String dateFormat = null;
        if (targetNumber == today) {
            dateFormat = "'" + context.getString(R.string.day_today) + "'";
        } else if (targetNumber == today - 1) {
            dateFormat = "'" + context.getString(R.string.day_yesterday) + "'";
        } else if (targetNumber >= today - 6) {
            dateFormat = "'" + MessageUtils.dayName(context, target.get(Calendar.DAY_OF_WEEK)) + "'";
        } else {
            dateFormat = dateFormatFor(target);
        }

        boolean showClock24 = AppPreferences.getInstance()
                .getBooleanPreference("showMessage24HourTime");
        return DateFormat.format(dateFormat + ", " + (showClock24 ? "kk:mm" : "h:mmaa"), millis);
    }

    /**
     * Calendar.DAY_OF_WEEK always yields one of the seven constants, so callers here never reach
     * the 0 fallback.
     */
    private static CharSequence dayName(Context context, int day) {
        return context.getString(
                day == Calendar.SUNDAY ? R.string.day_sunday
                : day == Calendar.MONDAY ? R.string.day_monday
                : day == Calendar.TUESDAY ? R.string.day_tuesday
                : day == Calendar.WEDNESDAY ? R.string.day_wednesday
                : day == Calendar.THURSDAY ? R.string.day_thursday
                : day == Calendar.FRIDAY? R.string.day_friday
                : day == Calendar.SATURDAY ? R.string.day_saturday
                : 0);
    }

    // Number of local calendar days since the epoch
    private static long dayNumber(Calendar cal) {
        // Adding the zone and DST offsets moves the UTC instant onto the local clock before
        // dividing. For example, 00:30 local time in UTC+2 is 22:30 UTC on the previous day, and
        // the offset puts it back on the correct local day.
        long localMillis = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        return localMillis / DateUtils.DAY_IN_MILLIS;
    }

    /**
     * The result keeps the array order, one rowId per message, duplicates included.
     */
    public static long[] getIds(Message... messages) {
        int index = 0;
        long[] ids = new long[messages.length];
        for (Message message : messages) {
            ids[index++] = message.rowId;
        }

        return ids;
    }

    /**
     * A single message skips building the set. Otherwise the IDs are de-duplicated and their order
     * is not defined.
     */
    public static long[] getThreadIds(Message... messages) {
        return messages.length == 1 ?
                new long[] { messages[0].conversationId }
                : toThreadIdArray(Arrays.asList(messages));
    }

    public static long[] toThreadIdArray(Iterable<Message> messages) {
        // The set drops repeats; for example, messages in threads 4, 4 and 9 give two IDs.
        Collection<Long> threads = new HashSet<Long>();
        for (Message message : messages) {
            threads.add(message.conversationId);
        }

        long[] threadArray = Longs.toArray(threads);

        return threadArray;
    }

    /**
     * Receivers registered here get every event sent by broadcastEvent, since both use the same
     * action string.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver,
                        new IntentFilter("com.valnelin.sms.ACTION_BROADCAST_EVENT"));
    }

    public static void registerReceiverWithFilter(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver,
                        filter);
    }


    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * A null context makes this do nothing. The event id and conversation id travel as extras.
     */
    public static void broadcastEvent(Context context, int eventId, long conversationId) {
        if (context != null) {
            Intent intent = new Intent("com.valnelin.sms.ACTION_BROADCAST_EVENT");
            intent.putExtra("com.valnelin.sms.EXTRA_BROADCAST_TYPE", eventId);
            intent.putExtra("com.valnelin.sms.EXTRA_CONVERSATION_ID", conversationId);
            sendLocalBroadcast(context, intent);
        }
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isBlocked(Message message) {
        return ContactLookup.getInstance().lookupByNumber(message.address).blocked;
    }

    public static boolean isHidden(Message message) {
        return ContactLookup.getInstance().lookupByNumber(message.address).hidden;
    }

    /**
     * Does two contact lookups for the same address, one for each flag.
     */
    public static boolean isRegular(Message message) {
        return !isHidden(message) && !isBlocked(message);
    }

    /**
     * When the signature is enabled, it is placed on a new line after the text.
     */
    public static String appendSignature(Contact conversation, String text) {
        AppPreferences settings = AppPreferences.getInstance();
        return settings.getBooleanPreference("personalSignatureEnabled") ?
                text + "\n" + settings.getSignature(conversation)
                : text;
    }

    /**
     * Returns 0 when no style with that name exists in this package.
     */
    public static int getStyleId(Context context, String styleName) {
        return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }

    /**
     * Free themes are unlocked at once. Seasonal themes are unlocked from day 22 of zero-based
     * month 11 to day 3 of month 0 of the next year. Anything not unlocked by those rules falls
     * back to the purchase check.
     */
    public static boolean isThemeUnlocked(Context context, String styleName) {
        int styleId = getStyleId(context, styleName);
        boolean unlocked;
        if (Seqs.of(R.style.theme_flat, R.style.theme_light, R.style.theme_dark)
                .except(R.style.theme_galaxy, R.style.theme_iphone).contains(styleId)) { // freeThemes
            unlocked = true;
        } else {
            unlocked = false;
            if (Seqs.of(R.style.theme_xmas2012_blue, R.style.theme_xmas2012_red, R.style.theme_xmas2012_tree)
                .contains(styleId)) {
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                // Month 11 and month 0 are zero-based Calendar months, and the end date is taken
                // from the following year.
                long christmasStart = dateToMillis(22, 11, currentYear);
                long christmasEnd = dateToMillis(3, 0, currentYear + 1);
                long now = System.currentTimeMillis();
                unlocked = now >= christmasStart && now <= christmasEnd;
            }
            if (!unlocked) {
                unlocked = SmartSMSApplication.getInstance().iapManager.isPurchased(styleName);
            }
        }

        return unlocked;
    }

    public static boolean isConversationEnabled(Context context, String pack) {
        boolean unlocked;
        FontPackManager.FontPackInfo fontPack = FontPackManager.getInstance(context).getFontPack(pack);
        // An enabled font pack counts as unlocked; otherwise a purchase under the same name is
        // needed.
        if (fontPack != null && fontPack.enabled) {
            unlocked = true;
        } else {
            unlocked = SmartSMSApplication.getInstance().iapManager.isPurchased(pack);
        }
        return unlocked;
    }

    public static final Pattern COMMA_PATTERN = Pattern.compile(",");

    /**
     * Splits on commas and parses each part, so "1,2,3" gives [1, 2, 3]. Any part that is not a
     * number throws NumberFormatException.
     */
    public static long[] parseIdList(CharSequence value) {
        String[] parts = COMMA_PATTERN.split(value);
        long[] values = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Long.parseLong(parts[i]);
        }

        return values;
    }

    public static void updateMessages(Context context, Message... messages) {
        // The lock is taken before the loop and released in finally, even if restoring or handing
        // off a message throws.
        MessageRepository repository = MessageRepository.ensureLockState();
        MessageStore store = repository.acquire();
        try {
            List<SmsItem> messagesToSave = new ArrayList<SmsItem>();
            for (Message message : messages) {
                store.restoreMessages(message);
                // MMS messages are restored in the store but not passed to the updater service.
                if (!message.isMms()) {
                    messagesToSave.add(message.asSms());
                }
            }
            // All the SMS items go to the updater service in one call after the loop.
            AndroidUpdaterService.addMessages(context, true, messagesToSave.toArray(new SmsItem[messagesToSave.size()]));
        } finally {
            repository.release();
        }
    }

    public static final Pattern DASH_PLUS_PATTERN = Pattern.compile("-|[+]");

    public static boolean isFreeVersionInstalled(Context context) {
        // Checks only whether that package has a launch intent, which is non-null when it is
        // installed and launchable.
        return context.getPackageManager().getLaunchIntentForPackage("com.valnelin.sms.free") != null;
    }

    public static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

}
