/*
 * Process-wide application object that runs startup and exposes itself through a static accessor.
 * `onCreate` runs in this order: file logger, billing helper, database open and locale load while
 * holding the repository, optional crash reporting, the widget's receiver, binding to
 * `SmartSMSService`, and starting the checker service. The locale chosen in preferences is kept in
 * a field and reapplied on every configuration change. The bound service's binder is published in
 * a public field that is null until the connection arrives and again after a disconnect.
 */
package com.valnelin.sms;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.text.TextUtils;

import com.valnelin.codec.StringDecoder;
import com.valnelin.iap.CachedBillingHelper;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.StorageDirs;
import com.valnelin.sms.receiver.UpdateUnreadWidgetReceiver;
import com.valnelin.sms.service.SmartSMSCheckerService;
import com.valnelin.sms.service.SmartSMSService;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.FileLogger;

import java.util.Locale;

public final class SmartSMSApplication extends Application {

    private ServiceConnection serviceConnection;

    /**
     * Assigned at the start of `onCreate`; `getInstance` returns null before that.
     */
    private static SmartSMSApplication instance;
    /**
     * Callers must null-check this, since binding completes asynchronously after `onCreate`
     * returns.
     */
    public SmartSMSService.LocalBinder serviceBinder;

    /**
     * Decoded once when the class loads and handed to the billing helper in `onCreate`.
     */
    public static final String encodedConfig = StringDecoder.decode(
            "STkIPjkpPT4BY1sw`FsoQyk2LDIATTUFPTEOP/EQNDEMRTkBP1cKP/EQQTErR0QVViMlYFkhalM3a/cI`DsiVCUtbEUvNR8yaEgRT0UHbln3RkkB`/r0QTgMSxs0ckYiLGg`VkYRT/sAJ/33LFnxUUEM`lotdGACR/X1MEgk`UXwdTU1Y/s2RCIKQSIxX1QjTFoR`/khPxr3dCESQFwvUFYVbTY1`icoa/gjayUwSB7vSxsU`WANdEnqdSf0QGE2`CcOX0UIa/T2S0Y/dSjq`D7y`FU3TTUyLFj2a1MKaTITMFoGJ/owaCYW`2MBUFkLYFQULTkQRjo4RGU/UmMkbUgQPkYR`jswMkAsJ10MbFouPmEoT2ADMEUYcEXyNWUTbFoMQjEoNDnuRSQHdEAMT/EFbFQWSVTwbFDuQFMUQT8YLmETQFQybEPySjYpK/wjRFn3RiUFdlgOR2bwLGoHUUjxNUAVXygxQyMhTj/yX14EQTkWax80LT4k`FI4S0MOQkEIQDEQPTH<"
    );

    public CachedBillingHelper iapManager;
    public boolean ready = false;

    /**
     * Null means no override, in which case the system locale is used.
     */
    private Locale locale;

    public static SmartSMSApplication getInstance() {
        return instance;
    }

    /**
     * A null or empty tag clears the override, so `applyLocale` falls back to
     * `Locale.getDefault()`; "fr" becomes `new Locale("fr")` and is applied at once.
     */
    public final void setLocale(String locale) {
        this.locale = TextUtils.isEmpty(locale)? null : new Locale(locale);
        applyLocale(getBaseContext().getResources().getConfiguration(), this.locale);
    }

    @Override
    public final void onCreate() {
        instance = this;

        // Forces `AsyncTask` to load and initialise here, on the main thread; any failure is
        // ignored.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {}

        FileLogger.init(this, StorageDirs.getSmartSmsDir(), "smart.log");

        iapManager = new CachedBillingHelper(this, encodedConfig);

        // open the database once at startup
        MessageRepository repository = MessageRepository.ensureLockState();
        // The finally block releases the repository even if opening the database or reading
        // preferences throws.
        try {
            MessageStore store = repository.acquire();
            store.getDbHelper().getWritableDatabase();

            // set locale from preferences
            final AppPreferences appPreferences = AppPreferences.initialize(this);
            String appLocale = appPreferences.getStringPreferenceWithDefault(
                    "appLocale", null
            );
            setLocale(appLocale);

        } finally {
            repository.release();
        }

        // Crash reporting starts only when the user's preference allows it.
        if (CrashReporter.isErrorReportingEnabled()) {
            CrashReporter.init(this);
        }

        // The app's events are local broadcasts, so the widget's receiver is registered here.
        MessageUtils.registerReceiver(this, new UpdateUnreadWidgetReceiver());

        // The only place `serviceBinder` is written, through these two callbacks.
        serviceConnection = new ServiceConnection() {

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBinder = null;
            }

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                serviceBinder = (SmartSMSService.LocalBinder) service;
            }
        };

        SmartSMSService.connect(this, serviceConnection);

        startService(new Intent(this, SmartSMSCheckerService.class));

        super.onCreate();
    }

    @Override
    public final void onTerminate() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        super.onTerminate();
    }

    @SuppressWarnings("deprecation")
    private void applyLocale(Configuration config, Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }

        Configuration updatedConfig = new Configuration(config);
        updatedConfig.locale = locale;

        Resources resources = this.getBaseContext().getResources();
        resources.updateConfiguration(updatedConfig, resources.getDisplayMetrics());
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The override is reapplied only when one is set; otherwise the new system configuration
        // is left as it is.
        if (locale != null) {
            applyLocale(newConfig, locale);
        }
    }
}
