/*
 * Counts the messages sent since the start of the current reporting period and posts a
 * low-priority notification once that count reaches a configured threshold. onHandleIntent reads
 * the threshold and the period length, then rebuilds the current period start from the previously
 * stored start. It saves that start back to the preferences and sums sent messages from the store
 * while holding the repository lock. A threshold of 0 turns the whole check off.
 */
package com.valnelin.sms.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;

import com.valnelin.SqlPreferences;
import com.valnelin.notification.NotificationBuilders;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.util.MessageUtils;

import java.util.Calendar;

/**
 * Calculates the number of sent messages.
 */
public final class FindNumberOfSentMessagesService extends IntentService {

    public FindNumberOfSentMessagesService() {
        super("FindNumberOfSentMessagesService");
    }

    @Override
    protected final void onHandleIntent(final Intent intent) {
        final AppPreferences appPrefs = AppPreferences.getInstance();
        final SqlPreferences prefs = appPrefs.getPreferences("Preferences");
        final int threshold = appPrefs.getIntPreferenceWithDefault("notifySentNumberOfMessages", 0);
        if (threshold != 0) {
            // When no period has been stored yet, the current time is used, so the period is
            // anchored at midnight of today.
            final long lastPeriod = prefs.getLong("notifySentLastPeriodStartsOn", System.currentTimeMillis());
            final int days = prefs.getInt("notifySentPeriodLength", 1);

            final long time = System.currentTimeMillis();
            final Calendar last = Calendar.getInstance();
            last.setTimeInMillis(lastPeriod);

            final Calendar start = Calendar.getInstance();
            // Hour, minute and second of the stored start are zeroed, so periods always begin at
            // the start of a day.
            start.set(last.get(Calendar.YEAR), last.get(Calendar.MONTH), last.get(Calendar.DATE), 0, 0, 0);
            // A stored start later than now, for example after the clock was moved back, is pushed
            // a year earlier so that the forward-stepping loops below can reach the present.
            if (start.getTimeInMillis() > time) {
                start.add(Calendar.YEAR, -1);
            }
            // 31 means monthly periods stepped by calendar month; any other value steps by that
            // many days. Example with 7: the stored start is Monday of week 0 and now is Thursday
            // of week 2. The loop reaches Monday of week 3, and stepping back gives Monday of week
            // 2.
            switch (days) {
                case 31:
                    while (start.getTimeInMillis() < time) {
                        start.add(Calendar.MONTH, 1);
                    }
                    start.add(Calendar.MONTH, -1);
                    break;
                default:
                    while (start.getTimeInMillis() < time) {
                        start.add(Calendar.DATE, days);
                    }
                    start.add(Calendar.DATE, -days);
                    break;
            }

            // save current period start time
            prefs.newEditor().putLong("notifySentLastPeriodStartsOn", start.getTimeInMillis()).apply();

            // The store is used only between acquire and release, and the release in finally frees
            // the lock even if counting or building the notification throws.
            final MessageRepository container = MessageRepository.ensureLockState();
            try {
                final MessageStore s = container.acquire();
                // Counts messages from the computed period start up to now, so anything sent
                // before the start is ignored.
                final int count = s.sumSentCount(start.getTimeInMillis(), System.currentTimeMillis());

                if (count >= threshold) {
                    // The notification options are taken from the "_error" notification
                    // configuration.
                    final AppPreferences.NotificationConfig config = appPrefs.getNotification("_error");

                    final long period = start.getTimeInMillis();

                    NotificationBuilders.TitledNotificationBuilder builder =
                            new NotificationBuilders.TitledNotificationBuilder(this);
                    MessageNotifier.applyNotificationOptions(this, builder, config, count, System.currentTimeMillis(), true);
                    builder.setTicker(getString(R.string.notify_count_title));
                    builder.setContentTitle(getString(R.string.notify_count_title));
                    builder.setContentText(getString(
                            R.string.notify_count_message,
                            count,
                            MessageUtils.formatRelativeTime(this, period))
                    );
                    builder.setAutoCancel(true);
                    builder.setPriority(Notification.PRIORITY_LOW);

                    // Posted under the fixed id 15, the same id for every period.
                    MessageNotifier.postNotification(this, 15, builder.build());
                }
            } finally {
                container.release();
            }
        }
    }

}
