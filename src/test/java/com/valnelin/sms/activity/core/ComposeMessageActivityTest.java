/*
 * Drives the plain-text compose screen under Robolectric through sending, refusal without a
 * recipient, contact completion, scheduling, drafts, the switch to MMS and the character counter.
 * Each test opens the screen with an intent through open, acts on its views or menu, and checks
 * the outcome in the shadow SMS manager, in the app's tables through TestHost.count, or in the
 * activity's own state such as isFinishing or its result code. Sends and database writes happen on
 * background services, so checks that depend on them go through await instead of asserting at
 * once. The screen and compose fields always hold the activity opened last.
 */
package com.valnelin.sms.activity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.service.ContactsPreloaderService;
import com.valnelin.sms.service.SendMessageSMSService;
import com.valnelin.sms.util.ContactAutoCompleteTextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComposeMessageActivityTest {

    /**
     * Kept so a test can drive the lifecycle afterwards, as the draft test pauses and stops the
     * screen.
     */
    private ActivityController<ComposeMessageActivity> screen;

    private ComposeMessageActivity compose;

    @Before
    public void beTheDefaultSmsApp() {
        TestHost.endProcess();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestHost.app().getPackageName());
        // Unlike the MMS tests, every test here also calls TestHost.installSmsService after the
        // default package is set.
        TestHost.installSmsService();
    }

    @After
    public void endProcess() {
        TestHost.endProcess();
    }

    private void open(Intent intent) {
        // windowFocusChanged(true) gives the screen the window focus a shown screen has; compose
        // then points at this new instance.
        screen = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().windowFocusChanged(true);
        compose = screen.get();
    }

    private EditText editor() {
        return (EditText) compose.findViewById(R.id.editText);
    }

    private ContactAutoCompleteTextView recipients() {
        return (ContactAutoCompleteTextView) compose.findViewById(R.id.autoCompleteTextView);
    }

    /**
     * Every wait in this class passes SendMessageSMSService.class, even those that watch alarms,
     * dialogs, drafts or contact suggestions.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        TestHost.await(done, SendMessageSMSService.class);
    }

    /** Waits until the SMS manager sends to the address, then reports it sent. */
    private static void sentTo(String address, String text) throws Exception {
        final ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        // The shadow keeps only the last multipart send, so the wait checks both that a send
        // happened and that it went to this address.
        await(() -> smsManager.getLastSentMultipartTextMessageParams() != null
                && address.equals(smsManager.getLastSentMultipartTextMessageParams().getDestinationAddress()));
        // The parts are joined back together, so the check holds however the text was split.
        assertEquals(text, String.join("", smsManager.getLastSentMultipartTextMessageParams().getParts()));
        // Firing the first sent intent with RESULT_OK stands for the report that the message went
        // out.
        smsManager.getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(TestHost.app(), Activity.RESULT_OK, null);
    }

    @Test
    public void sendToTwoNumbersStoresAndSendsOneMessageEach() throws Exception {
        // An smsto URI with two comma-separated numbers fills the recipients, and EXTRA_TEXT fills
        // the body.
        open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550000011,+15550000012"))
                .putExtra(Intent.EXTRA_TEXT, "See you at noon"));
        compose.findViewById(R.id.send).performClick();
        sentTo("+15550000011", "See you at noon");
        sentTo("+15550000012", "See you at noon");
        // Both stored rows must carry type 2, and the two numbers must land in two distinct
        // conversations.
        await(() -> TestHost.count("SELECT COUNT(*) FROM Message WHERE body='See you at noon' AND type=2") == 2);
        assertEquals(2, TestHost.count("SELECT COUNT(DISTINCT conversationId) FROM Message"));
        assertTrue(compose.isFinishing());
    }

    @Test
    public void sendWithoutRecipientIsRefusedAndToOneRecipientOpensItsThread() throws Exception {
        open(ActivityLauncher.composeMessageIntent(TestHost.app()));
        editor().setText("Nobody to send to");
        // With no recipient the screen shows the insert-number toast after the looper idles, stays
        // open and stores nothing.
        compose.findViewById(R.id.send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(compose.getString(R.string.info_insert_number), ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());
        assertEquals(0, TestHost.count("SELECT COUNT(*) FROM Message"));

        recipients().setText("+15550000013");
        compose.findViewById(R.id.send).performClick();
        // With one recipient the screen opens that conversation: the started intent's conversation
        // id equals the one stored on the message row for that number.
        final Intent thread = shadowOf(compose).getNextStartedActivity();
        assertEquals(TestHost.count("SELECT conversationId FROM Message WHERE address='+15550000013'"),
                thread.getLongExtra("com.valnelin.sms.EXTRA_CONVERSATION_ID", 0));
        sentTo("+15550000013", "Nobody to send to");
    }

    /** Types the start of a name into the recipients and picks the contact suggested. */
    private void pick(String typed, String suggestion) throws Exception {
        // Two cached contacts go straight into ContactCache, each with an upper-cased copy of its
        // name, so a typed prefix that only one name starts with gives one suggestion.
        TestHost.store().getDatabase().execSQL("INSERT INTO ContactCache VALUES (6, 'Aaron Bell', '+15550000020', 'AARON BELL'),"
                + " (7, 'Ann Lee', '+15550000021', 'ANN LEE')");
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The recipients field has no adapter until contact loading is done, so typing waits for
        // it.
        TestHost.await(() -> recipients().getAdapter() != null, ContactsPreloaderService.class);
        recipients().getText().append(typed);
        // Filtering runs off the main thread, so the wait ends when the adapter holds the single
        // match for the typed prefix.
        await(() -> recipients().getAdapter().getCount() == 1);
        // The main looper is advanced by 200 ms so the posted popup work runs and the list shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(recipients().isPopupShowing());
        recipients().setListSelection(0);
        // Completing the selected row replaces the typed prefix with the contact as name and
        // number in angle brackets, followed by a comma and a space ready for the next recipient.
        recipients().performCompletion();
        assertEquals(suggestion + ", ", recipients().getText().toString());
    }

    /** "Send scheduled", then the date and time (as given, or as the picker opened) confirmed. */
    private void schedule(Calendar when) throws Exception {
        shadowOf(compose).clickMenuItem(R.id.menu_send_schedule);
        // The date dialog comes up asynchronously, so the wait checks both that a dialog exists
        // and that it holds the date picker.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.datePicker) != null);
        // With null the pickers keep the date and time they opened with, which for an edited
        // schedule is the stored date.
        if (when != null) {
            ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datePicker))
                    .updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
            final TimePicker time = (TimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.timePicker);
            // setCurrentHour takes the 0 to 23 hour, so HOUR_OF_DAY fits it directly.
            time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
            time.setCurrentMinute(when.get(Calendar.MINUTE));
        }
        // The first positive click leads to another dialog, whose own positive button is pressed
        // once the looper has run.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
    }

    @Test
    public void scheduledSendIsStoredPerRecipientWithItsTimeAndAlarm() throws Exception {
        open(ActivityLauncher.composeMessageIntent(TestHost.app()));
        // The picked contact comes first, and the typed number is appended after its trailing
        // comma and space.
        pick("Ann", "Ann Lee <+15550000021>");
        recipients().append("+15550000022");
        editor().setText("Happy new year");
        final Calendar when = Calendar.getInstance();
        when.set(2031, Calendar.JANUARY, 1, 0, 5, 0);
        // Seconds and milliseconds are zeroed because the pickers only set the day, hour and
        // minute, so the stored date can match getTimeInMillis exactly.
        when.set(Calendar.MILLISECOND, 0);
        schedule(when);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE));
        // The screen's other alarms (the lock timer) may stand beside it.
        await(() -> alarms.getScheduledAlarms().stream().anyMatch(alarm -> alarm.triggerAtTime == when.getTimeInMillis()));
        // Two recipients give two Schedule rows with the same body and time, one of them for the
        // typed number; nothing is sent yet, so no Message row exists.
        assertEquals(2, TestHost.count("SELECT COUNT(*) FROM Schedule WHERE body='Happy new year' AND date=?", when.getTimeInMillis()));
        assertEquals(1, TestHost.count("SELECT COUNT(*) FROM Schedule WHERE address='+15550000022'"));
        assertEquals(0, TestHost.count("SELECT COUNT(*) FROM Message WHERE body='Happy new year'"));
    }

    @Test
    public void editingAScheduledMessageOpensAtItsTimeAndStoresItAgain() throws Exception {
        // The schedule action with a tel URI, a text and a date extra opens the screen as an edit
        // of that scheduled message.
        open(new Intent("com.valnelin.sms.ACTION_COMPOSE_SCHEDULE", Uri.parse("tel:+15550000023"))
                .putExtra(Intent.EXTRA_TEXT, "Dentist at 9").putExtra("com.valnelin.sms.EXTRA_MESSAGE_DATE", 1900000020000L));
        assertEquals("+15550000023", recipients().getText().toString());
        assertEquals("Dentist at 9", editor().getText().toString());
        // Confirming the pickers as opened stores the row again with exactly the date from the
        // extra, and the screen ends with RESULT_OK.
        schedule(null);
        await(() -> TestHost.count("SELECT COUNT(*) FROM Schedule WHERE address='+15550000023' AND body='Dentist at 9' AND date=?", 1900000020000L) == 1);
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
    }

    @Test
    public void leavingKeepsADraftPerRecipientAndTextWithoutRecipientAsksToDiscard() throws Exception {
        open(ActivityLauncher.composeMessageIntent(TestHost.app()));
        // Text without a recipient: back asks whether to discard, and the positive button confirms
        // and finishes the screen.
        editor().setText("Half written");
        compose.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(compose.isFinishing());

        open(ActivityLauncher.composeMessageIntent(TestHost.app()));
        // On a second screen with two recipients the schedule dialog is cancelled, and then pause
        // and stop leave the screen, which stores the drafts.
        recipients().setText("+15550000014, +15550000015");
        editor().setText("Half written");
        shadowOf(compose).clickMenuItem(R.id.menu_send_schedule);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.datePicker) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogNegative).performClick();
        screen.pause().stop();
        // Drafts are kept per conversation, so the two recipients give two distinct conversation
        // ids holding the text.
        await(() -> TestHost.count("SELECT COUNT(DISTINCT conversationId) FROM Draft WHERE body='Half written'") == 2);
    }

    @Test
    public void mmsMenuMovesRecipientAndTextToTheMmsComposer() {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        open(ActivityLauncher.composeMessageIntent(TestHost.app()));
        recipients().setText("+15550000016");
        editor().setText("With a photo");
        // The MMS menu item starts ComposeMMSActivity with the recipient as a tel URI and the text
        // as EXTRA_TEXT, then finishes this screen.
        shadowOf(compose).clickMenuItem(R.id.menu_compose_mms);
        final Intent mms = shadowOf(compose).getNextStartedActivity();
        assertEquals(ComposeMMSActivity.class.getName(), mms.getComponent().getClassName());
        assertEquals("tel:+15550000016", mms.getDataString());
        assertEquals("With a photo", mms.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(compose.isFinishing());
    }

    @Test
    public void sendIsOfferedOnlyToTheDefaultSmsApp() {
        // With another package as the default SMS app, the send button is hidden entirely.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        open(ActivityLauncher.composeMessageIntent(TestHost.app()));
        assertEquals(View.GONE, compose.findViewById(R.id.send).getVisibility());
    }

    @Test
    public void counterShowsCharactersLeftAndPartsOfALongText() {
        open(ActivityLauncher.composeMessageIntent(TestHost.app()));
        // 200 characters show characters left and the part count in brackets: 106 matches two
        // 7-bit parts of 153 characters each, 306 minus 200.
        editor().setText(new String(new char[200]).replace('\0', 'x'));
        assertEquals("106/(2)", ((TextView) compose.findViewById(R.id.chars_count)).getText().toString());
    }
}
