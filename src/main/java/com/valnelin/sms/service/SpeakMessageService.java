/*
 * Speaks text aloud with the platform text-to-speech engine. The engine is created in onCreate and
 * reports readiness through onInit. Each speak request runs on its own daemon thread, which waits
 * on the shared lock until ttsReady is set, then applies the language and rate preferences and
 * speaks.
 */
package com.valnelin.sms.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.valnelin.sms.R;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.utils.DelayedTask;

import java.util.Locale;

public final class SpeakMessageService extends Service implements TextToSpeech.OnInitListener {

	static final Object lock = new Object();

	/**
	 * Null until onInit runs, then TRUE or FALSE; onInit assigns only the canonical Boolean
	 * constants, which lets the speak thread compare by identity.
	 */
	Boolean ttsReady;
	TextToSpeech tts;

	public static void speak(final Context context, final String text) {
		Intent intent = new Intent(context, SpeakMessageService.class);
		intent.setAction("com.valnelin.sms.ACTION_SPEAK");
		intent.putExtra("com.valnelin.sms.EXTRA_SPEAK_TEXT", text);
		context.startService(intent);
	}

	public static void stop(final Context context) {
		context.stopService(new Intent(context, SpeakMessageService.class));
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		tts = new TextToSpeech(this, this);
		if(ttsReady == null) {
			Toast.makeText(this, R.string.speak_service_start, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public final void onInit(int status) {
		synchronized (lock) {
			// notifyAll wakes every speak thread waiting for initialization, so requests made
			// before the engine was ready are handled once it is.
			ttsReady = status == TextToSpeech.SUCCESS? Boolean.TRUE:Boolean.FALSE;
			lock.notifyAll();
		}
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && "com.valnelin.sms.ACTION_SPEAK".equals(intent.getAction())) {
			final String text = intent.getStringExtra("com.valnelin.sms.EXTRA_SPEAK_TEXT");
			Thread speakTextThread = new Thread(SpeakMessageService.class.getSimpleName()) {
				@Override
				public void run() {
					// wait until the text-to-speech engine has been initialized
					synchronized (lock) {
						// Loops so that a spurious wake-up or an interrupt keeps waiting until
						// onInit has set a value.
						while (ttsReady == null) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
							}
						}
					}
					if (ttsReady == Boolean.FALSE) {
						Log.w(SpeakMessageService.class.getSimpleName(), "Speak disabled");
					} else {
						final AppPreferences preferences = AppPreferences.getInstance();
						final String language = preferences.getStringPreference("textToSpeechLanguage");
						final float speechRate = preferences.getPreferences("Preferences").readFloat("textToSpeechRate");
						final Locale locale = new Locale(language);
						int available = tts.setLanguage(locale);
						// An unusable language only shows a toast; nothing is spoken.
						if (available == TextToSpeech.LANG_MISSING_DATA || available == TextToSpeech.LANG_NOT_SUPPORTED) {
							DelayedTask.showToast(SpeakMessageService.this, getString(R.string.language_not_supported, language), 1);
						} else {
							tts.setSpeechRate(speechRate);
							// QUEUE_FLUSH drops whatever is still being spoken, so the newest
							// request replaces the previous one.
							tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
						}
					}
				}
			};
			speakTextThread.setDaemon(true);
			speakTextThread.start();
			// Sticky only for speak requests; any other intent, including a null one, returns
			// not-sticky.
			return START_STICKY;
		}
		return START_NOT_STICKY;
	}

	@Override
	public final void onDestroy() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		super.onDestroy();
	}

}
