/*
 * Full-screen PIN pad with two jobs. It unlocks, when the caller's password is typed or a
 * fingerprint matches, or it configures a new password through a chain of modes. Either way it
 * returns the accepted value in the result intent with RESULT_OK. The digit, OK and delete
 * handlers feed the shared input buffer. checkPassword and tryAutoUnlock compare the buffer with
 * password and change mode by rewriting the current intent and replaying it through onNewIntent
 * and applyIntent. Wrong tries are stored in SharedPreferences, so a lockout survives restarts.
 * Reaching maxTries disables the keypad and fingerprint and sets an alarm whose broadcast unlocks
 * again 60 seconds later.
 */
package com.valnelin.locker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valnelin.R;
import com.valnelin.ThemeAttrs;
import com.valnelin.app.BaseActivity;
import com.valnelin.app.StatusBarColorizer;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.utils.PlatformCompat;

import java.util.Collection;
import java.util.LinkedList;

public final class SmartLockerActivity extends BaseActivity {

    /**
     * The value the typed digits are compared with; in mode 3 it is the candidate entered in mode
     * 2.
     */
    private String password;
    boolean autoUnlock;
    /**
     * True only when maxTries is positive; otherwise wrong tries are never counted.
     */
    private boolean limitTries;
    private boolean canAbort;
    private int maxTries;
    /**
     * Loaded from preferences in onCreate, so a lockout carries over to new instances. resetTries
     * sets it back to 0.
     */
    private int currentTries;

    // 0: unlock, 1: verify current password, 2: enter new password, 3: confirm new password
    int mode;
    boolean vibrate;

    /**
     * Null until the first keypad press, which checks whether VIBRATE is granted and caches the
     * answer.
     */
    Boolean vibratePermission;

    /**
     * The typed digits, shared by all handlers; only its length is ever shown, as dots.
     */
    final Editable input = new SpannableStringBuilder();
    /**
     * The digit, OK and delete buttons, which setLocked enables and disables together.
     */
    final Collection<View> keypadViews = new LinkedList<>();
    private TextView titleView;
    private TextView passwordView;
    View errorView;

    private BroadcastReceiver lockTimeReceiver;
    private FingerprintController fingerprintHelper;

    /**
     * True after a digit and false after a delete, so under auto unlock only the first delete
     * after a digit can count as a wrong try.
     */
    boolean digitEntered;

    /**
     * Builds the intent for unlock mode. password must be non-null, because applyIntent throws
     * otherwise.
     */
    public static Intent createUnlockIntent(
            Context context,
            String password,
            boolean canAbort,
            boolean autoUnlock,
            int maxTries,
            boolean allowFingerprint
    ) {

        Intent intent = new Intent(context, SmartLockerActivity.class);
        intent.setAction("com.valnelin.locker.ACTION_PASSWORD_UNLOCK");
        intent.putExtra("com.valnelin.locker.EXTRA_PASSWORD_VALUE", password);
        intent.putExtra("com.valnelin.locker.EXTRA_PASSWORD_CAN_ABORT", canAbort);
        intent.putExtra("com.valnelin.locker.EXTRA_PASSWORD_AUTO_UNLOCK", autoUnlock);
        intent.putExtra("com.valnelin.locker.EXTRA_PASSWORD_MAX_TRIES", maxTries);
        intent.putExtra("com.valnelin.locker.EXTRA_ALLOW_FINGERPRINT", allowFingerprint);

        PlatformCompat.getInstance().prepareIntent(intent);

        return intent;
    }

    public static Intent createConfigureIntent(
            Context context,
            String password,
            boolean autoUnlock,
            int maxTries
    ) {
        Intent intent = new Intent(context, SmartLockerActivity.class);
        intent.setAction("com.valnelin.locker.ACTION_PASSWORD_CONFIGURE");

        // A null password leaves the extra absent, which makes applyIntent start at mode 2 (new
        // password) instead of mode 1.
        if (password != null) {
            intent.putExtra("com.valnelin.locker.EXTRA_PASSWORD_VALUE", password);
        }

        // Configure intents always allow the user to back out.
        intent.putExtra("com.valnelin.locker.EXTRA_PASSWORD_CAN_ABORT", true);
        intent.putExtra("com.valnelin.locker.EXTRA_PASSWORD_AUTO_UNLOCK", false);
        intent.putExtra("com.valnelin.locker.EXTRA_PASSWORD_AUTO_UNLOCK", autoUnlock);
        intent.putExtra("com.valnelin.locker.EXTRA_PASSWORD_MAX_TRIES", maxTries);

        PlatformCompat.getInstance().prepareIntent(intent);

        return intent;
    }

    @Override
    @TargetApi(19)
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lollipop and later colour both bars with colorPrimary; KitKat only gets a translucent
        // status bar.
        if (PlatformCompat.atLeastLollipop) {
            StatusBarColorizer colorizer = getHelper();
            int color = ThemeAttrs.getThemeColor(this, R.attr.colorPrimary);
            colorizer.setStatusBarColor2(color);
            colorizer.setNavigationBarColor2(color);
        } else if (PlatformCompat.atLeastKitKat) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        SharedPreferences prefs
                = getSharedPreferences("com.valnelin.locker.SmartLocker", 0);
        // Read before applyIntent, so onResume can lock again at once if the last instance ended
        // at the limit.
        currentTries
                = prefs.getInt("com.valnelin.locker.EXTRA_PASSWORD_CURRENT_TRIES", 0);

        getSupportActionBar().hide();

        setContentView(R.layout.locker_activity_password);

        // Keeps the list to this layout's views before the loops below fill it.
        keypadViews.clear();

        this.titleView = (TextView)findViewById(R.id.title);

        this.passwordView = (TextView)findViewById(R.id.password);

        this.errorView = findViewById(R.id.error);

        int[] numberButtonIds = {
                R.id.pin0,
                R.id.pin1,
                R.id.pin2,
                R.id.pin3,
                R.id.pin4,
                R.id.pin5,
                R.id.pin6,
                R.id.pin7,
                R.id.pin8,
                R.id.pin9
        };

        int[] numbers = {
                0,
                1,
                2,
                3,
                4,
                5,
                6,
                7,
                8,
                9
        };

        // numbers[n] pairs with numberButtonIds[n], so pin7 appends "7".
        int n = 0;
        for (int id : numberButtonIds) {
            final int digit = numbers[n++];

            final View view = findViewById(id);
            keypadViews.add(view);

            final String digitText = String.valueOf(digit);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    if (vibrate) {
                        if (vibratePermission == null) {
                            vibratePermission
                                    = PlatformCompat.getInstance().hasPermission(
                                            SmartLockerActivity.this,
                                            Manifest.permission.VIBRATE
                                    );
                        }

                        if (vibratePermission) {
                            PlatformCompat.vibrate2(SmartLockerActivity.this);
                        }
                    }

                    // Every digit hides any error through updateDots and, under auto unlock, can
                    // finish at once when the buffer matches.
                    input.append(digitText);
                    updateDots();

                    digitEntered = true;
                    tryAutoUnlock(false);
                }
            });
        }

        View okButton = findViewById(R.id.pin_ok);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                if (vibrate) {
                    if (vibratePermission == null) {
                        vibratePermission
                                = PlatformCompat.getInstance().hasPermission(
                                SmartLockerActivity.this,
                                Manifest.permission.VIBRATE
                        );
                    }

                    if (vibratePermission) {
                        PlatformCompat.vibrate2(SmartLockerActivity.this);
                    }
                }

                // Shown only when checkPassword rejects. In mode 3, clearInput hides the error
                // first and this line then shows it again.
                if (!checkPassword()) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });

        keypadViews.add(okButton);

        View deleteButton = findViewById(R.id.pin_del);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (vibrate) {
                    if (vibratePermission == null) {
                        vibratePermission
                                = PlatformCompat.getInstance().hasPermission(
                                SmartLockerActivity.this,
                                Manifest.permission.VIBRATE
                        );
                    }

                    if (vibratePermission) {
                        PlatformCompat.vibrate2(SmartLockerActivity.this);
                    }
                }

                Editable input
                        = SmartLockerActivity.this.input;
                int len = input.length();
                // Delete on an empty buffer changes nothing, but it still runs the auto-unlock
                // check if a digit came just before.
                if (len > 0) {
                    input.delete(len - 1, len);
                }

                updateDots();

                // Example: password 1234, typed 125, and delete leaves 12. That is not a match, so
                // onWrongPassword counts one try. A second delete in a row is not counted.
                if (digitEntered) {
                    tryAutoUnlock(true);
                }
                digitEntered = false;
            }
        });
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                clearInput();
                return true;
            }
        });

        keypadViews.add(deleteButton);

        // Reads the extras, sets mode and title, and may attach the fingerprint controller.
        // onNewIntent repeats this for every new or replayed intent.
        applyIntent();

        // Receives the alarm set by scheduleUnlockAlarm and lifts the lockout; it is unregistered
        // in onDestroy.
        lockTimeReceiver
                = new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        setLocked(false);
                    }
                };
        registerReceiver(
                lockTimeReceiver,
                new IntentFilter("com.valnelin.locker.ACTION_PASSWORD_LOCK_TIME_PASSES")
        );
    }

    private void clearInput() {
        input.clear();
        updateDots();
    }

    protected final void updateDots() {

        // One bullet per typed character, so three digits display as three dots; any change also
        // hides the error view.
        char[] dots = new char[input.length()];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = '\u2022';
        }
        passwordView.setText(new String(dots));

        errorView.setVisibility(View.INVISIBLE);

    }

    @Override
    protected final void onNewIntent(Intent intent) {
        // setIntent comes first so that applyIntent reads the new extras through getIntent.
        setIntent(intent);

        super.onNewIntent(intent);

        applyIntent();
    }

    private void applyIntent() {
        // Cancelled is the default result, so leaving any way other than finishWithPassword
        // reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        digitEntered = false;

        Intent intent = getIntent();

        String action = intent.getAction();

        canAbort
                = intent.getBooleanExtra(
                    "com.valnelin.locker.EXTRA_PASSWORD_CAN_ABORT",
                    true
                );
        autoUnlock
                = intent.getBooleanExtra(
                    "com.valnelin.locker.EXTRA_PASSWORD_AUTO_UNLOCK",
                    false
                );

        password
                = intent.getStringExtra(
                    "com.valnelin.locker.EXTRA_PASSWORD_VALUE"
                );
        // -1 when absent, which turns off counting through limitTries below.
        maxTries
                = intent.getIntExtra(
                    "com.valnelin.locker.EXTRA_PASSWORD_MAX_TRIES",
                    -1
                );

        vibrate
                = intent.getBooleanExtra(
                "com.valnelin.locker.EXTRA_VIBRATE_ON_TOUCH",
                true
        );

        boolean allowFingerprint
                = intent.getBooleanExtra(
                    "com.valnelin.locker.EXTRA_ALLOW_FINGERPRINT",
                    true
                );

        limitTries = (maxTries > 0);

        // Every mode change starts with an empty buffer.
        clearInput();

        if ("com.valnelin.locker.ACTION_PASSWORD_UNLOCK".equals(action)) {
            if (password == null) {
                // Unlock mode cannot work without a value to compare against.
                throw new NullPointerException(
                        "com.valnelin.locker.EXTRA_PASSWORD_VALUE is required"
                );
            }

            mode = 0;

            showUnlockTitle();

            if (allowFingerprint) {
                if (PlatformCompat.getInstance().isTouchscreen(this)) {
                    // Added only once per activity; a later unlock intent reuses the existing
                    // controller.
                    if (fingerprintHelper == null) {
                        fingerprintHelper = new FingerprintController();
                        addHelper(fingerprintHelper, null);
                    }
                }
            }
        } else if ("com.valnelin.locker.ACTION_PASSWORD_CONFIGURE".equals(action)) {
            // With no mode extra, the mode is 1 (verify the current password) when one exists and
            // 2 (choose a new one) otherwise. Replayed intents carry the mode that checkPassword
            // set.
            mode
                    = getIntent().getIntExtra(
                        "com.valnelin.locker.EXTRA_CURRENT_MODE",
                        (password == null)
                                ? 2
                                : 1
                    );

            switch (mode) {
            case 1:
                showUnlockTitle();
                break;

            case 2:
                this.titleView.setText(R.string.password_title_lock);
                break;

            case 3:
                this.titleView.setText(R.string.password_confirm);
                break;

            default:
                break;
            }
        }
    }

    private void showUnlockTitle() {
        this.titleView.setText(R.string.password_title_unlock);
    }

    /**
     * Returns false only on a mismatch outside mode 2; a match either moves to the next mode or
     * finishes.
     */
    protected final boolean checkPassword() {
        String inputString = input.toString();

        // Mode 2 accepts the input as typed. It becomes EXTRA_PASSWORD_VALUE, and mode 3 then
        // requires the same digits. Example: type 42 and OK, then 42 and OK again, and the result
        // carries 42.
        if (mode == 2) {
            Intent intent = getIntent();
            intent.putExtra(
                    "com.valnelin.locker.EXTRA_CURRENT_MODE",
                    3
            );
            intent.putExtra(
                    "com.valnelin.locker.EXTRA_PASSWORD_VALUE",
                    input.toString()
            );
            // Replaying through onNewIntent reruns applyIntent, which clears the input and reloads
            // password from the modified intent.
            onNewIntent(intent);
        } else if (inputString.equals(password)) {
            switch (mode) {
            case 0:
            case 3:
                finishWithPassword();
                break;

            case 1:
                Intent intent = getIntent();

                intent.putExtra(
                        "com.valnelin.locker.EXTRA_CURRENT_MODE",
                        2
                );

                // The current password is verified, so the next step is choosing a new one.
                onNewIntent(intent);
                break;
            }
        } else {
            switch (mode) {
            // A mismatch when confirming only clears the buffer; it stays in mode 3 and no try is
            // counted.
            case 3:
                clearInput();
                break;

            case 0:
            case 1:
                onWrongPassword();
                break;
            }

            return false;
        }

        return true;
    }

    /**
     * Only modes 0 and 1 finish automatically. In mode 1 a match calls finishWithPassword
     * directly, not mode 2. deleted makes a non-matching buffer count as a wrong try.
     */
    protected final void tryAutoUnlock(boolean deleted) {
        if (autoUnlock) {
            switch (mode) {
            case 0:
            case 1:
                if (input.toString().equals(password)) {
                    finishWithPassword();
                } else if (deleted) {
                    onWrongPassword();
                }
                break;
            }
        }
    }

    private void onWrongPassword() {
        if (limitTries) {
            currentTries++;

            // Example: maxTries 3 and a stored count of 1. The next wrong try makes 2, and the one
            // after makes 3 and locks. The count is written here at once, so the lockout survives
            // the activity being killed.
            if (currentTries >= maxTries) {
                getSharedPreferences("com.valnelin.locker.SmartLocker", 0)
                        .edit()
                        .putInt(
                                "com.valnelin.locker.EXTRA_PASSWORD_CURRENT_TRIES",
                                maxTries
                        )
                        .apply();

                clearInput();

                setLocked(true);
                // lockTimeReceiver unlocks again 60 seconds from now.
                scheduleUnlockAlarm();

                // setCancelable(false) keeps the back key from dismissing the warning.
                StyledDialogBuilder.warningDialog(this)
                        .setMessageRes(R.string.password_much_retries)
                        .setCancelable(false)
                        .show2();
            }
        }
    }

    private void scheduleUnlockAlarm() {
        AlarmManager alarmManager
                = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The same action, request code 0 and FLAG_UPDATE_CURRENT give one shared PendingIntent,
        // so scheduling again replaces the earlier alarm instead of adding a second.
        PendingIntent pendingIntent
                = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent("com.valnelin.locker.ACTION_PASSWORD_LOCK_TIME_PASSES"),
                    PendingIntent.FLAG_UPDATE_CURRENT
                );
        alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 60000L,
                pendingIntent
        );
    }

    /**
     * Unlocking also resets the try count, so the next wrong entry starts from 0.
     */
    final void setLocked(boolean locked) {
        if (locked) {
            this.titleView.setText(R.string.password_locked);
            this.errorView.setVisibility(View.INVISIBLE);
        } else {
            showUnlockTitle();
            resetTries();
        }

        if (fingerprintHelper != null) {
            fingerprintHelper.setListening(!locked);
        }

        // Every keypad view, including OK and delete, is toggled, so no input reaches the buffer
        // while locked.
        for (View v : keypadViews) {
            v.setEnabled(!locked);
        }
    }

    private void resetTries() {
        // The assignment inside the call zeroes the field and stores 0 in one step.
        getSharedPreferences("com.valnelin.locker.SmartLocker", 0)
                .edit()
                .putInt(
                        "com.valnelin.locker.EXTRA_PASSWORD_CURRENT_TRIES",
                        (currentTries = 0)
                )
                .apply();
    }

    private void finishWithPassword() {
        // A successful entry clears the stored count when counting is on.
        if (limitTries) {
            resetTries();
        }

        Intent intent = getIntent();
        // The caller reads the accepted digits from this extra; in configure mode they are the new
        // password.
        intent.putExtra(
                "com.valnelin.locker.EXTRA_PASSWORD_VALUE",
                input.toString()
        );

        setResult(Activity.RESULT_OK, intent);

        finish();

        // 0 means no enter animation for the screen beneath, while this one leaves with zoom_out.
        overridePendingTransition(0, R.anim.zoom_out);
    }

    @Override
    public final void onBackPressed() {
        // Without canAbort the back key is swallowed, so the user must unlock.
        if (canAbort) {
            super.onBackPressed();
        }
    }

    @Override
    protected final void onPause() {
        if (limitTries) {
            // Only a nonzero count is saved here; resetTries already writes a reset to 0.
            if (currentTries > 0) {
                getSharedPreferences("com.valnelin.locker.SmartLocker", 0)
                        .edit()
                        .putInt(
                                "com.valnelin.locker.EXTRA_PASSWORD_CURRENT_TRIES",
                                currentTries
                        )
                        .apply();
            }
        }

        super.onPause();
    }

    @Override
    protected final void onResume() {
        if (limitTries) {
            // Coming back while at the limit locks again and restarts the 60-second alarm from
            // now.
            if (currentTries >= maxTries) {
                setLocked(true);
                scheduleUnlockAlarm();
            }
        }

        super.onResume();
    }

    @Override
    protected final void onDestroy() {
        unregisterReceiver(lockTimeReceiver);

        super.onDestroy();
    }

    public final void onFingerprintResult(boolean success) {
        // A failed fingerprint does nothing here; the keypad stays available.
        if (success) {
            finishWithPassword();
        }
    }
}
