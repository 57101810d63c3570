/*
 * Shows a NotificationPopupView as a system overlay window for as long as the service lives.
 * onCreate attaches the view to the WindowManager and registers a receiver that stops the service
 * on a dismissal or delete action. Each start command reloads the popup contents in the background
 * through MessageRepository.execute. onDestroy detaches the view and unregisters the receiver, so
 * the view and the receiver share the service's lifetime.
 */
package com.valnelin.sms.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import com.valnelin.sms.R;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.sms.widget.NotificationPopupView;
import com.valnelin.sms.widget.PopupDataCallback;

/**
 * Shows popup view on the screen using {@link android.view.WindowManager}
 */
public final class OnScreenPopupNotificationService extends Service {

    /**
     * Set in onCreate, which runs before any onStartCommand, and cleared in onDestroy after the
     * view is removed from the window.
     */
    protected NotificationPopupView popupView;
    private BroadcastReceiver screenReceiver;

    @Override
    public final void onCreate() {
        super.onCreate();

        popupView = new NotificationPopupView(this);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A system overlay window spanning the full width at the top, with a height that wraps its
        // content. FLAG_WATCH_OUTSIDE_TOUCH lets it receive touches outside itself as
        // ACTION_OUTSIDE, and FLAG_KEEP_SCREEN_ON keeps the display on while it is shown.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP;
        params.windowAnimations = R.anim.slide_in_up;

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(popupView, params);

        // Either registered action stops the service, which leads to onDestroy removing the
        // overlay.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // destroy self if notification body is no more visible
                stopSelf();
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.valnelin.sms.ACTION_NOTIFICATION_DISMISSED");
        filter.addAction("com.valnelin.sms.ACTION_DELETE_MESSAGES");

        MessageUtils.registerReceiverWithFilter(this, screenReceiver, filter);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // reload the popup contents in the background
        final NotificationPopupView view = popupView;
        // Pending messages with what -1 on the view's handler are cleared before a new load is
        // queued.
        view.handler.removeMessages(-1);
        MessageRepository.execute(new PopupDataCallback(view, view.getContext()));
        // With START_NOT_STICKY the system does not recreate the service on its own after the
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // The null check makes the removal happen at most once and only while the view is
        // attached.
        if (popupView != null) {
            final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(popupView);
            popupView = null;
        }

        MessageUtils.unregisterReceiver(this, screenReceiver);

        super.onDestroy();
    }

}
