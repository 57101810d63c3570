package com.valnelin.sms.service;

import android.content.Context;
import android.content.Intent;

import com.valnelin.utils.WakefulIntentService;

/**
 * Downloads the MMS that ReceivedMessageMMSService stored as pending content (MmsPart: data holds
 * the content location). The download itself comes with the MMS work.
 */
public final class DownloadMMSMessageService extends WakefulIntentService {

    public static Intent createIntent(Context context) {
        return new Intent(context, DownloadMMSMessageService.class);
    }

    public DownloadMMSMessageService() {
        super("DownloadMMSMessage");
    }

    @Override
    protected final void doWakefulWork(Intent intent) {
    }
}
