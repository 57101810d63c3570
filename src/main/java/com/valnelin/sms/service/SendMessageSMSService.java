/*
 * Queues outgoing SMS and sends them one at a time through the platform SmsManager, then records
 * each outcome. enqueueMessage starts the service with an enqueue action, and doWakefulWork hands
 * that intent to the single QueueWorker. The worker's thread relabels the intent as a send action,
 * restarts the service with it and then waits on the shared messageQueue monitor. The send path
 * splits the body and attaches per-part status PendingIntents aimed at MessageSMSStatusReceiver.
 * handleCallbackUpdate saves the message as sent or failed, broadcasts an event and calls
 * notifyQueue, which wakes the worker for the next message.
 */
package com.valnelin.sms.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony.TextBasedSmsColumns;
import android.telephony.SmsManager;

import com.valnelin.sms.R;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.receiver.MessageSMSStatusReceiver;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.DelayedTask;
import com.valnelin.utils.WakefulIntentService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SendMessageSMSService extends WakefulIntentService {

	/**
	 * Shared between the service and the worker thread; every access here holds this queue's own
	 * monitor, which the worker also waits on between messages.
	 */
	static final Queue<Intent> messageQueue = new LinkedList<Intent>();

	private static final String ACTION_ENQUEUE_MESSAGE = "com.valnelin.sms.ACTION_ENQUEUE_MESSAGE";
	private static final String ACTION_SEND_MESSAGE = "com.valnelin.sms.ACTION_SEND_MESSAGE";
	private static final String ACTION_CALLBACK_UPDATE_MESSAGE = "com.valnelin.sms.ACTION_CALLBACK_UPDATE_MESSAGE";

	private static final String EXTRA_SHOW_TOAST_ON_SENT = "com.valnelin.sms.EXTRA_SHOW_TOAST_ON_SENT";

	public static void enqueueMessage(final Context context, final SmsItem smsItem) {
		enqueueMessage(context, smsItem, AppPreferences.getInstance().getBooleanPreference("showToastOnSent"));
	}

	public static void enqueueMessage(final Context context, final SmsItem smsItem, final boolean showToastOnSent) {
		final Intent intent = new Intent(context, SendMessageSMSService.class);
		intent.setAction(ACTION_ENQUEUE_MESSAGE);
		// The send path, the callback handler and every status PendingIntent read the message back
		// from this same key.
		intent.putExtra("com.valnelin.sms.EXTRA_MESSAGE_BUNDLE", smsItem.toBundle());
		intent.putExtra(EXTRA_SHOW_TOAST_ON_SENT, showToastOnSent);
		startWakefulService(context, intent);
	}

	static void startSending(final Context context, Intent i) {
		// Reuses the enqueued intent, so its message bundle and toast flag carry over unchanged;
		// only the action switches to the send path.
		i.setAction(ACTION_SEND_MESSAGE);
		startWakefulService(context, i);
	}

	private QueueWorker queueWorker;

	private int requestCode = 1;

	public SendMessageSMSService() {
		super(SendMessageSMSService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		queueWorker = QueueWorker.getInstance(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected final void doWakefulWork(final Intent intent) {
		final String action = intent.getAction();
		if (ACTION_ENQUEUE_MESSAGE.equals(action)) {
			// Only queues the intent; the send happens later, when the worker thread starts the
			// service again with the send action.
			queueWorker.enqueue(intent);
		} else if (ACTION_SEND_MESSAGE.equals(action)) {

			final Message message = Message.fromBundle(intent.getBundleExtra("com.valnelin.sms.EXTRA_MESSAGE_BUNDLE"));

			final SmsManager smsManager = SmsManager.getDefault();
			if (smsManager == null) throw new RuntimeException("SmsManager not available");

			// partsCount drives both the part numbering in the PendingIntents and the send loops
			// below.
			final ArrayList<String> parts = smsManager.divideMessage(message.body);
			final int partsCount = parts.size();

			final AppPreferences appPreferences = AppPreferences.getInstance();
			if(appPreferences.getBooleanPreference("splitMessagesWhenSending")) {
				sendSingleParts(intent, smsManager, message, appPreferences, parts, partsCount);
			} else {
				sendMultipart(intent, smsManager, message, appPreferences, parts, partsCount);
			}
		} else if (ACTION_CALLBACK_UPDATE_MESSAGE.equals(action)) {
			handleCallbackUpdate(intent);
		}
	}

	private void sendMultipart(final Intent intent, final SmsManager smsManager, final Message message, final AppPreferences appPreferences, final ArrayList<String> parts, final int partsCount) {
		final ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		final ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
		for (int i = 0; i < partsCount; ++i) {
			sentIntents.add(createSentIntent(intent, i, partsCount));
			if(appPreferences.getBooleanPreference("requestDeliveredReport")) {
				deliveredIntents.add(createDeliveredIntent(intent, i, partsCount));
			}
		}
		try {
			// An empty delivered list is passed as null, so no delivery reports are requested.
			smsManager.sendMultipartTextMessage(message.address, null, parts, sentIntents, deliveredIntents.isEmpty() ? null:deliveredIntents);
		} catch (RuntimeException e) {
			// The intent has no result-code extra here, so handleCallbackUpdate falls back to
			// generic failure, marks the message failed and still wakes the queue worker.
			handleCallbackUpdate(intent);
			DelayedTask.showToast(this, getString(R.string.sending_error), 1);
		}
	}

	/**
	 * Each part is sent in its own try, so a failed part is recorded as a failure and wakes the
	 * queue while the loop goes on to the remaining parts; three failing parts cause three
	 * callback updates.
	 */
	private void sendSingleParts(final Intent intent, final SmsManager smsManager, final Message message, final AppPreferences appPreferences, final List<String> parts, final int partsCount) {
		for (int i = 0; i < partsCount; ++i) {
			final PendingIntent sentIntent = createSentIntent(intent, i, partsCount);
			final PendingIntent deliveredIntent = appPreferences.getBooleanPreference("requestDeliveredReport") ?
					createDeliveredIntent(intent, i, partsCount):null;
			try {
				smsManager.sendTextMessage(message.address, null, parts.get(i), sentIntent, deliveredIntent);
			} catch (RuntimeException e) {
				DelayedTask.showToast(this, getString(R.string.sending_error), 1);
				handleCallbackUpdate(intent);
			}
		}
	}

	private PendingIntent createSentIntent(final Intent intent, final int index, final int partsCount) {
		final Intent sentIntent = new Intent(this, MessageSMSStatusReceiver.class);
		sentIntent.putExtras(intent);
		sentIntent.setAction("com.valnelin.sms.ACTION_NOTIFY_MESSAGE_SMS_SENT");
		// With three parts, index 1 becomes the String "1/3", while a single-part message gets the
		// Integer 0, so the receiver sees a different type in each case.
		sentIntent.putExtra("com.valnelin.sms.EXTRA_MESSAGE_PART", partsCount > 1? (Serializable) ((index) + "/" + partsCount):(Serializable) Integer.valueOf(index));
		// A fresh request code per PendingIntent keeps the parts of a message distinct, since the
		// platform matches PendingIntents on action, component and request code but not on extras;
		// one-shot means each can fire only once.
		return PendingIntent.getBroadcast(this, nextRequestCode(), sentIntent, PendingIntent.FLAG_ONE_SHOT);
	}

	private PendingIntent createDeliveredIntent(final Intent intent, final int index, final int partsCount) {
		final Intent deliveredIntent = new Intent(this, MessageSMSStatusReceiver.class);
		deliveredIntent.putExtras(intent);
		deliveredIntent.setAction("com.valnelin.sms.ACTION_NOTIFY_MESSAGE_SMS_DELIVERED");
		deliveredIntent.putExtra("com.valnelin.sms.EXTRA_MESSAGE_PART", partsCount > 1? (Serializable) ((index) + "/" + partsCount):(Serializable) Integer.valueOf(index));
		return PendingIntent.getBroadcast(this, nextRequestCode(), deliveredIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private int nextRequestCode() {
		// Codes cycle through 1 to 32767: after 32767 is returned the counter holds 32768, which
		// exceeds Short.MAX_VALUE and resets to 1 on the next call.
		if (requestCode > Short.MAX_VALUE) {
			requestCode = 1;
		}
		return requestCode++;
	}

	private void handleCallbackUpdate(final Intent intent) {
		final Bundle bundle = intent.getBundleExtra("com.valnelin.sms.EXTRA_MESSAGE_BUNDLE");
		if (bundle == null) return;

		final SmsItem message = Message.fromBundle(bundle).asSms();

		final AppPreferences appPreferences = AppPreferences.getInstance();
		final Collection<Intent> startServiceIntents = new LinkedList<Intent>();

		// A missing result code counts as generic failure, which lands in the default branch
		// below.
		final int resultCode = intent.getIntExtra("com.valnelin.sms.EXTRA_RESULT_CODE", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		final int event;
		switch (resultCode) {
			case Activity.RESULT_OK:
				message.type = TextBasedSmsColumns.MESSAGE_TYPE_SENT;
				event = 1;
				if (intent.getBooleanExtra(EXTRA_SHOW_TOAST_ON_SENT, true)) {
					DelayedTask.showToast(this, getString(R.string.message_sent), 0);
				}
				message.date = System.currentTimeMillis();
				if (appPreferences.getBooleanPreference("keepAndroidMessagesUpdated")) {
					if (!MessageUtils.isHidden(message)) {
						AndroidUpdaterService.addMessages(this, false, message);
					}
				}
				if (appPreferences.getBooleanPreference("notifySentEnabled")) {
					startServiceIntents.add(new Intent(this, FindNumberOfSentMessagesService.class));
				}
				break;

			case SmsManager.RESULT_ERROR_NO_SERVICE:
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				// Only these two codes can schedule WaitForResendMessageService; with no break
				// they fall through, so the message is also marked failed with the default event.
				if (appPreferences.getBooleanPreference("notifyOnError")) {
					startServiceIntents.add(new Intent(this, WaitForResendMessageService.class));
				}
			default:
				message.type = TextBasedSmsColumns.MESSAGE_TYPE_FAILED;
				event = 16;
				break;
		}

		// acquire and release are paired in try/finally, so the repository is released even if
		// saveSms throws.
		final MessageRepository repo = MessageRepository.ensureLockState();
		try {
			repo.acquire().saveSms(message, 384);
		} finally {
			repo.release();
		}

		MessageUtils.broadcastEvent(this, event, message.conversationId);

		for (Intent serviceIntent : startServiceIntents) {
			startService(serviceIntent);
		}

		// Wakes the worker waiting in run, letting it send the next queued message or finish when
		// the queue is empty.
		QueueWorker.notifyQueue();
	}

	// Sends queued messages one at a time, waiting for the status callback of each before the next.
	static final class QueueWorker implements Runnable {

		private static QueueWorker instance;

		private final Context context;
		/**
		 * Non-null while a worker thread is draining the queue; read and written only while
		 * holding the messageQueue monitor.
		 */
		Thread thread;

		static QueueWorker getInstance(final Context context) {
			if (instance == null) {
				instance = new QueueWorker(context);
			}
			return instance;
		}

		private QueueWorker(final Context context) {
			this.context = context;
		}

		public void enqueue(final Intent intent) {
			synchronized (messageQueue) {
				messageQueue.offer(intent);
				// The worker thread is started when none is running for this worker.
				if (thread == null) {
					// Re-registers this worker as the instance, since run clears the static field
					// once the queue is drained.
					instance = this;
					thread = new Thread(this);
					thread.start();
				}
			}
		}

		public static void notifyQueue() {
			synchronized (messageQueue) {
				messageQueue.notifyAll();
			}
		}

		@Override
		public final void run() {
			synchronized (messageQueue) {
				while (true) {
					if (messageQueue.isEmpty()) {
						instance = null;
						thread = null;
						break;
					}
					Intent intent = messageQueue.poll();
					startSending(context, intent);
					try {
						messageQueue.wait();
					} catch (InterruptedException e) { }
				}
			}
		}

	}

}
