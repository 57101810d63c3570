package com.valnelin.sms.activity.core;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.valnelin.app.DateTimePickerDialogFragment;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.sms.FeatureFlags;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.receiver.ScheduleSendReceiver;
import com.valnelin.sms.service.SendMessageSMSService;
import com.valnelin.sms.util.MessageComposer;
import com.valnelin.sms.util.MessageUtils;

/**
 * Composes plain SMS. With a data URI it either reads a schedule date or jumps straight to the
 * recipient's conversation.
 */
public final class ComposeMessageActivity extends ComposeBaseActivity {

    boolean sending;
    long scheduleDate;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final Uri data = intent.getData();
        String address = null;
        if (data != null) {
            String schemePart = data.getSchemeSpecificPart();
            // The address comes from the scheme-specific part; for "sms:5551234" that is "5551234"
            // before normalizePhoneNumber.
            address = contacts.normalizePhoneNumber(schemePart);
        }

        if (data != null) {
            // A scheduled compose reads its date from the extra, defaulting to 0.
            if (scheduled) {
                scheduleDate = intent.getLongExtra("com.valnelin.sms.EXTRA_MESSAGE_DATE", 0);
            } else {
                final String recipient = address;
                MessageRepository.execute(new MessageRepository.ResultTask(this) {
                    @Override
                    public void runInBackground(Object result) {
                        long conversationId = ((MessageStore) result).
                                findOrCreateConversation(recipient, 0);
                        // Only a positive id is published. Otherwise this activity stays open as a
                        // normal composer.
                        if (conversationId > 0) {
                            postResult(conversationId);
                        }
                    }

                    @Override
                    public void onResult(Object arg) {
                        ComposeMessageActivity.this.startActivity(ActivityLauncher.conversationIntent(context, (Long) arg));
                        ComposeMessageActivity.this.finish();
                    }
                });
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_compose, menu);
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemSchedule = menu.findItem(R.id.menu_send_schedule);
        String[] recipientAddresses = getRecipientAddresses();
        String text = getMessageBody();
        // Scheduling needs at least one recipient, non-empty text, and this app set as default SMS
        // app.
        itemSchedule.setEnabled(recipientAddresses.length != 0
                && !TextUtils.isEmpty(text)
                && MessageUtils.isDefaultSmsApp(this));
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean retVal = false;
        if (id == R.id.menu_send_schedule) {
            String[] recipientAddresses = getRecipientAddresses();
            MessageRepository.execute(new MessageRepository.ResultTask(this) {
                @Override
                public void runInBackground(Object arg) {
                    postResult(Boolean.TRUE);
                }

                @Override
                public void onResult(Object arg) {
                    // The published Boolean chooses between the licence error dialog and the date
                    // picker.
                    if (!(boolean) arg) {
                        StyledDialogBuilder.licenseErrorDialog(ComposeMessageActivity.this,
                                ComposeMessageActivity.this.getString(R.string.pro_schedules)).show2();
                    } else {
                        StyledDialogBuilder.dateTimePickerDialog(ComposeMessageActivity.this,
                                true, true, scheduleDate, new DateTimePickerDialogFragment.OnDateTimeSetListener() {
                                    @Override
                                    public void onDateTimeSet(DateTimePickerDialogFragment dialog, long dateInMillis) {
                                        // Recipients and text are read again when the date is
                                        // chosen. Each address gets its own scheduled entry with
                                        // the same body and time.
                                        final String[] addresses = getRecipientAddresses();
                                        final String text = getMessageBody();
                                        final long finDateInMillis = dateInMillis;
                                        MessageRepository.execute(new MessageRepository.ObjectTask(dialog.getHostActivity()) {
                                            @Override
                                            public void runInBackground(Object result) {
                                                MessageStore messageStore = (MessageStore) result;
                                                for (String address : addresses) {
                                                    Message.MessageKey messageKey = new Message.MessageKey();
                                                    messageKey.address = address;
                                                    messageKey.body = text;
                                                    messageKey.date = finDateInMillis;
                                                    messageStore.saveScheduled(messageKey);
                                                }
                                                postResult(null);
                                            }

                                            @Override
                                            public void onResult(Object arg) {
                                                // Alarms are rebuilt only after the entries are
                                                // written. The activity may already have finished,
                                                // so the toast uses the task's context.
                                                ScheduleSendReceiver.rescheduleSendAlarms(context);
                                                Toast.makeText(context, R.string.message_scheduled, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // Set once a date is chosen, so the pause caused by
                                        // finish does not store the scheduled text as a draft.
                                        sending = true;
                                        ComposeMessageActivity.this.setResult(RESULT_OK);
                                        ComposeMessageActivity.this.finish();
                                    }
                                }).show2();
                    }
                }
            });
            retVal = true;
        } else {
            if (id == R.id.menu_compose_mms) {
                if (FeatureFlags.mmsDownloadEnabled) {
                    // Request code 3 ties this permission request to showPermissionRationale and
                    // onRequestPermissionsResult.
                    requestPermission(Manifest.permission.WRITE_SETTINGS, 3);
                } else {
                    Toast.makeText(this, R.string.mms_need_ics, Toast.LENGTH_SHORT).show();
                }
            }
            // super still handles every item but scheduling, including the MMS item.
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    protected final void showPermissionRationale(int requestCode, String[] permissions, Runnable okCallback) {
        if (requestCode == 3) {
            StyledDialogBuilder.warningDialog(this)
                    .setTitleRes(R.string.permission_denied_title)
                    .setMessageRes(R.string.write_settings_permission)
                    .show2();
        } else {
            super.showPermissionRationale(requestCode, permissions, okCallback);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // Only a grant switches to the MMS composer. It carries the single recipient as a tel:
            // URI and the text in EXTRA_TEXT, then empties the field.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, ComposeMMSActivity.class);
                String address = recipientField.getSingleAddress();
                if (!TextUtils.isEmpty(address)) {
                    intent.setData(Uri.parse("tel:" + address));
                }
                intent.setAction("com.valnelin.sms.ACTION_COMPOSE_MMS");
                intent.putExtra(Intent.EXTRA_TEXT, getMessageBody());
                messageField.setText(null);
                startActivity(intent);
                // Zero animations make the switch to the MMS composer look seamless.
                overridePendingTransition(0, 0);
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected final void setupViews(boolean setupHints) {
        setContentView(R.layout.activity_compose_message);
        super.setupViews(setupHints);
    }

    @Override
    public final void onBackPressed() {
        String[] addresses = getRecipientAddresses();
        String text = getMessageBody();
        // The prompt appears only for text with no recipients. With recipients onPause saves the
        // text as a draft, so it is not lost.
        if (scheduled || text.isEmpty() || addresses.length > 0) {
            super.onBackPressed();
        } else {
            StyledDialogBuilder.questionDialog(this)
                    .setMessageRes(R.string.ask_discard_compose)
                    .setPositiveListener(new FinishComposeCallback(this))
                    .show2();
        }
    }

    @Override
    protected final void onPause() {
        // Drafts need text and at least one recipient. Each recipient gets its own draft in its
        // own conversation, with event 31 broadcast per conversation.
        if (!sending && !scheduled) {
            final String[] addresses = getRecipientAddresses();
            final String text = getMessageBody();
            if (!text.isEmpty() && addresses.length > 0) {
                MessageRepository.execute(new MessageRepository.ObjectTask(this) {
                    @Override
                    public void runInBackground(Object result) {
                        MessageStore messageStore = (MessageStore) result;
                        for (String address : addresses) {
                            long conversationId = messageStore.findOrCreateConversation(address, 1);
                            messageStore.saveDraft(conversationId, text, address);
                            MessageUtils.broadcastEvent(context, 31, conversationId);
                        }
                        postResult(null);
                    }

                    @Override
                    public void onResult(Object arg) {
                        Toast.makeText(context, R.string.saved_draft, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        super.onPause();
    }

    @Override
    protected final void onResume() {
        // Clears the flag set by scheduling or sending, so later pauses save drafts again.
        sending = false;
        super.onResume();
    }

    @Override
    public final void setSendAction(MessageComposer.SendAction action) {
        String[] recipienAddresses = getRecipientAddresses();
        if (recipienAddresses.length == 0) {
            Toast.makeText(this, R.string.info_insert_number, Toast.LENGTH_LONG).show();
        } else {
            // Set first so the pause caused by finish does not store the sent text as a draft.
            sending = true;
            SmsItem lastMessage = null;
            for (final String address : recipienAddresses) {
                // Each recipient gets a separate SMS. Only the last saved one is kept, which is
                // enough because navigation happens only with one recipient.
                lastMessage = MessageRepository.saveSms(address, action.getText());
                SendMessageSMSService.enqueueMessage(this, lastMessage);
            }
            if (recipienAddresses.length == 1 && lastMessage != null) {
                startActivity(ActivityLauncher.conversationIntent(this, lastMessage.conversationId));
            }
            setResult(RESULT_OK);
            finish();
            if (FeatureFlags.legacyNotifications) {
                overridePendingTransition(R.anim.appear, R.anim.disappear);
            }
            action.onSend();
        }
    }
}
