package com.valnelin.sms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.valnelin.notification.NotificationBuilders;
import com.valnelin.notification.NotificationPoster;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MmsMessage;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.receiver.DeleteMessagesReceiver;
import com.valnelin.sms.receiver.DismissNotificationReceiver;
import com.valnelin.sms.receiver.MarkAsReadMessagesReceiver;
import com.valnelin.sms.receiver.ReminderNotificationReceiver;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.PlatformCompat;

import java.util.List;

/**
 * The status bar notifications: new messages (id 10) from the unseen messages, pending MMS (id 12),
 * and the options and posting that every notification of the app shares.
 */
public final class MessageNotifier {

    static final String CHANNEL_ID = "messages";

    /**
     * Bit 1 alerts (LED, sound, vibration), bit 2 arms the reminder, bit 4 marks a reminder that
     * fires. 0 only refreshes the notification.
     */
    public int flags;

    private final Context context;

    public MessageNotifier(Context context) {
        this.context = context;
    }

    public void showMessageNotification() {
        final List<Message> unseen;
        final MessageRepository repo = MessageRepository.ensureLockState();
        try {
            unseen = repo.acquire().listUnseenMessages().toArrayList();
        } finally {
            repo.release();
        }
        if (unseen.isEmpty()) {
            NotificationPoster.getInstance(context).cancel(10);
            ReminderNotificationReceiver.cancelReminder(context);
            return;
        }
        final AppPreferences prefs = AppPreferences.getInstance();
        final Message[] messages = unseen.toArray(new Message[unseen.size()]);
        final Message last = messages[messages.length - 1];
        final long[] threadIds = MessageUtils.getThreadIds(messages);
        final AppPreferences.NotificationConfig config;
        if (prefs.getBooleanPreference("globalPrivacyMode")) {
            config = prefs.getNotification("_private");
        } else if ((flags & 4) != 0 && prefs.getBooleanPreference("customReminderNotification")) {
            config = prefs.getNotification("_reminder");
        } else {
            config = prefs.getNotificationFor(last.address);
        }

        final NotificationBuilders.TitledNotificationBuilder builder = new NotificationBuilders.TitledNotificationBuilder(context);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setPriority(prefs.getBooleanPreference("showHeadsUpNotification") ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        applyNotificationOptions(context, builder, config, messages.length, last.date, (flags & 1) != 0);

        final Contact contact = ContactLookup.getInstance().lookupByNumber(last.address);
        final boolean oneSender = threadIds.length == 1 && canShowSender(config);
        final String title = oneSender ? contact.title
                : context.getResources().getQuantityString(R.plurals.notify_new_messages, messages.length, messages.length);
        final String text = (config.readInt("privacyMode") & 2) == 2 ? last.body : context.getString(R.string.notify_new_message);
        final ContentUpdater updater = createContentUpdater(context, builder, prefs.getBooleanPreference("customNotificationView"));
        updater.setTitle(title);
        updater.setText(text);
        if (oneSender) {
            updater.setIcon(ContactLookup.getContactPhoto(context, contact));
        }
        if (!prefs.getBooleanPreference("notificationHideStatusBarText")) {
            builder.setTicker(config.readBoolean("useCustomTickerMessage") ? config.readString("customNotificationTickerMessage") : title);
        }
        if (PlatformCompat.atLeastLollipop) {
            builder.setVisibility("_private".equals(config.key) && config.readBoolean("makePrivateNotificationSecret")
                    ? NotificationCompat.VISIBILITY_SECRET : NotificationCompat.VISIBILITY_PRIVATE);
        }

        builder.setContentIntent(PendingIntent.getActivity(context, 0, threadIds.length == 1
                ? ActivityLauncher.conversationIntent(context, threadIds[0])
                : ActivityLauncher.conversationListIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
        final PendingIntent markRead = PendingIntent.getBroadcast(context, 0,
                new Intent(context, MarkAsReadMessagesReceiver.class)
                        .setAction("com.valnelin.sms.ACTION_MARK_AS_READ_MESSAGES")
                        .putExtra("com.valnelin.sms.EXTRA_CONVERSATIONS_ID", threadIds),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(prefs.getBooleanPreference("markAsReadOnDismissNotification") ? markRead
                : PendingIntent.getBroadcast(context, 0, new Intent(context, DismissNotificationReceiver.class)
                        .setAction("com.valnelin.sms.ACTION_NOTIFICATION_DISMISSED"), PendingIntent.FLAG_UPDATE_CURRENT));
        if (PlatformCompat.atLeastJellyBean) {
            if (prefs.getBooleanPreference("notificationMarkAsRead")) {
                builder.addAction(R.drawable.ic_content_email_dark, context.getString(R.string.notification_mark_read), markRead);
            }
            if (prefs.getBooleanPreference("notificationDelete")) {
                builder.addAction(R.drawable.ic_content_remove_dark, context.getString(R.string.notification_delete),
                        PendingIntent.getBroadcast(context, 0, new Intent(context, DeleteMessagesReceiver.class)
                                .setAction("com.valnelin.sms.ACTION_DELETE_MESSAGES")
                                .putExtra("com.valnelin.sms.EXTRA_MESSAGE_IDS", MessageUtils.getIds(messages)),
                                PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        postNotification(context, 10, builder.build());

        if ((flags & 2) != 0 && prefs.getBooleanPreference("notificationReminder")) {
            ReminderNotificationReceiver.scheduleReminder(context,
                    prefs.getIntPreference("notificationReminderFrequency"),
                    prefs.getIntPreference("notificationReminderTimes"));
        }
    }

    /**
     * The MMS announced by their notification-ind and not downloaded yet.
     */
    public void showMmsNotification() {
        final MmsMessage.MmsPart[] pending;
        final MessageRepository repo = MessageRepository.ensureLockState();
        try {
            pending = repo.acquire().listMmsContents();
        } finally {
            repo.release();
        }
        if (pending.length == 0) {
            NotificationPoster.getInstance(context).cancel(12);
            return;
        }
        final AppPreferences prefs = AppPreferences.getInstance();
        // name holds the sender and contentType the subject of the pending MMS.
        final MmsMessage.MmsPart last = pending[pending.length - 1];
        final AppPreferences.NotificationConfig config = prefs.getBooleanPreference("globalPrivacyMode")
                ? prefs.getNotification("_private") : prefs.getNotificationFor(last.name);
        final NotificationBuilders.TitledNotificationBuilder builder = new NotificationBuilders.TitledNotificationBuilder(context);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        applyNotificationOptions(context, builder, config, pending.length, System.currentTimeMillis(), true);
        final String title = canShowSender(config) ? ContactLookup.getInstance().lookupByNumber(last.name).title
                : context.getString(R.string.notify_new_mms);
        builder.setTitleTextIntent(title,
                (config.readInt("privacyMode") & 2) == 2 && !TextUtils.isEmpty(last.contentType) ? last.contentType : context.getString(R.string.notify_new_mms),
                PendingIntent.getActivity(context, 0, ActivityLauncher.conversationListIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setTicker(title);
        builder.setAutoCancel(true);
        postNotification(context, 12, builder.build());
    }

    /**
     * Bit 1 of privacyMode shows the sender, bit 2 the text.
     */
    public static boolean canShowSender(AppPreferences.NotificationConfig config) {
        return (config.readInt("privacyMode") & 1) == 1;
    }

    public static void applyNotificationOptions(Context context, NotificationCompat.Builder builder,
                                                AppPreferences.NotificationConfig config, int count, long when, boolean alert) {
        builder.setSmallIcon(config.getIconResource());
        builder.setNumber(count);
        builder.setWhen(when);
        if (alert) {
            if (config.readBoolean("showNotificationLed")) {
                builder.setLights(0xFF000000 | config.readInt("ledColor"), 500, 2000);
            }
            final boolean inCall = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL;
            final String sound = config.readString("soundUri");
            if (config.readBoolean("playSound") && !TextUtils.isEmpty(sound) && (!inCall || config.readBoolean("soundOnCall"))) {
                builder.setSound(Uri.parse(sound));
            }
            if (config.readInt("vibration") != 0 && (!inCall || config.readBoolean("vibrateOnCall"))) {
                builder.setVibrate(MessageUtils.parseIdList(config.readString("vibratePattern")));
            }
        }
    }

    public static void postNotification(Context context, int id, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notification.getChannelId() == null) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            notification = Notification.Builder.recoverBuilder(context, notification).setChannelId(CHANNEL_ID).build();
        }
        NotificationPoster.getInstance(context).post(id, notification);
    }

    /**
     * With customView the content also goes into the app's own notification layout.
     */
    public static ContentUpdater createContentUpdater(Context context, NotificationCompat.Builder builder, boolean customView) {
        final RemoteViews views = customView ? new RemoteViews(context.getPackageName(), R.layout.notification_message) : null;
        if (views != null) {
            builder.setContent(views);
        }
        return new ContentUpdater(builder, views);
    }

    public static final class ContentUpdater {

        private final NotificationCompat.Builder builder;
        private final RemoteViews views;

        ContentUpdater(NotificationCompat.Builder builder, RemoteViews views) {
            this.builder = builder;
            this.views = views;
        }

        public void setTitle(String title) {
            builder.setContentTitle(title);
            if (views != null) {
                views.setTextViewText(R.id.notificationTitle, title);
            }
        }

        public void setText(String text) {
            builder.setContentText(text);
            if (views != null) {
                views.setTextViewText(R.id.notificationText, text);
            }
        }

        public void setIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            if (views != null) {
                views.setImageViewBitmap(R.id.notificationIcon, icon);
            }
        }
    }
}
