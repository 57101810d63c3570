/*
 * Shows messages as pages of a pager in a popup window, with buttons to close, mark all read, open
 * the conversation, delete and reply inline. Data moves through MessageRepository tasks:
 * reloadMessages fetches messages in the background, then replaces the messages list and calls
 * selectPage, which finishes the activity once the list is empty. The fields messages, position
 * and seenPositions are shared with the delete tasks and with the send and draft paths. A
 * broadcast receiver registered in onCreate triggers reloads for as long as the activity lives.
 */
package com.valnelin.sms.activity.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import app.lazy.MutableList;
import app.lazy.Seq;

import com.viewpagerindicator.CirclePageIndicator;

import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.SmartSMSApplication;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.activity.message.PopupPagerAdapter;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.receiver.ClearAllLocksReceiver;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.sms.service.SendMessageSMSService;
import com.valnelin.sms.service.SpeakMessageService;
import com.valnelin.sms.util.MessageComposer;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.utils.WakeLocks;
import com.valnelin.views.SmartViewPager;

import java.util.HashSet;
import java.util.Set;

public final class MessagePopupNotificationActivity extends FragmentActivity implements MessageComposer.ComposerHost {

    /**
     * Pages shown in the pager. Each reload replaces the list wholesale, removeCurrentMessage
     * shrinks it, and the pager adapter and the delete tasks read it directly.
     */
    final MutableList<Message> messages = new MutableList<Message>();
    /**
     * Holds indices of pages the user has selected, not message IDs, so they refer to positions in
     * the current messages list; the close-on-send path marks exactly these pages read.
     */
    final Set<Integer> seenPositions = new HashSet<Integer>();
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver eventReceiver;
    /**
     * Used only to look up the contact for the recipient's address when a signature is appended.
     */
    ContactLookup messageStore;
    SmartViewPager pager;
    PopupPagerAdapter pagerAdapter;
    CirclePageIndicator pageIndicator;
    /**
     * Index of the selected page. It is set by page changes, restored state and selectPage, and it
     * is checked against the list bounds before sending or saving a draft.
     */
    int position;
    AppPreferences settings;
    EditText replyText;

    View replyButton;
    View quickReplyView;

    @Override
    protected void onCreate(Bundle state) {
        // load theme
        settings = AppPreferences.getInstance();
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up; popup_style 1 selects the light style and any other value the dark one.
        setTheme(settings.getAppearance("_popup").readInt("popup_style") == 1 ?
                R.style.SmartNotificationPopup_Light
                : R.style.SmartNotificationPopup_Dark);
        // window flags
        boolean turnScreenOn = (settings.getIntPreference("globalNotificationType") & 0x02) == 0x02;
        // globalNotificationType is a bit mask: 0x02 alone turns the screen on, while showing over
        // the lock screen needs both 0x02 and 0x04. For example, 6 sets both flags, 2 sets only
        // the screen-on flag, and 4 sets neither.
        boolean showOverLockscreen = (settings.getIntPreference("globalNotificationType") & 0x06) == 0x06;
        int statusBarFlags = turnScreenOn ? WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON : 0;
        statusBarFlags = showOverLockscreen ? statusBarFlags | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD : statusBarFlags;
        // Window flags are added before any content exists; with no bits set this adds 0 and
        // changes nothing.
        this.getWindow().addFlags(statusBarFlags);
        // inflate
        super.onCreate(state);
        // Android requires window features to be requested before content is set, so this call
        // stays ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_popup_notification);
        messageStore = ContactLookup.getInstance();
        // setup view pager
        pager = (SmartViewPager) findViewById(R.id.viewPager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        // The listener goes on the indicator, which forwards the pager's page changes once it is
        // bound in selectPage; every page the user reaches is recorded as seen.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int p) {
                position = p;
                seenPositions.add(position);
            }

            @Override
            public void onPageScrolled(int index, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int scrollState) {
            }
        });
        // setup action buttons
        findViewById(R.id.delete).setOnClickListener(DeleteMessageClickListener.create(this));
        // Closes the popup without marking anything read.
        findViewById(R.id.todo).setOnClickListener(view -> finish());
        // Marks every listed message read in the background; DeleteAllMessagesTask finishes the
        // activity itself.
        findViewById(R.id.close).setOnClickListener(view ->
                MessageRepository.execute(new DeleteAllMessagesTask(this, this)));
        findViewById(R.id.view).setOnClickListener(view -> {
            // Opens the conversation of the currently selected page, then closes the popup.
            startActivity(ActivityLauncher.conversationIntent(this, messages.get(position).conversationId));
            finish();
        });
        // inline reply button
        replyButton = findViewById(R.id.reply);
        // When quick reply is off the button is removed from the layout, so the reply view can
        // then appear only through saved state or the message-ID extra.
        boolean inlineReply = settings.getBooleanPreference("quickReplyInPopup");
        if (inlineReply) {
            replyButton.setOnClickListener(ToggleViewClickListener.create(this));
        } else {
            replyButton.setVisibility(View.GONE);
        }
        // load messages etc.
        reloadMessages();
        if (state != null && !isFinishing()) {
            // restore selected
            position = state.getInt("Notify:Selected");
            // draft
            boolean hasDraft = state.containsKey("Notify:Draft");
            if (hasDraft) {
                // showQuickReply must run before setText, because replyText exists only after the
                // stub is inflated.
                showQuickReply();
                replyText.setText(state.getString("Notify:Draft"));
            }
        }
        // A message ID of 0 or more opens quick reply straight away; -1 is the default when the
        // extra is absent.
        if (getIntent().getLongExtra("com.valnelin.sms.EXTRA_MESSAGE_ID", -1L) > -1L) {
            showQuickReply();
        }
        // broadcast receiver
        eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.valnelin.sms.ACTION_BROADCAST_EVENT".equals(action)) {
                    reloadMessages();
                } else if ("com.valnelin.sms.ACTION_NOTIFICATION_DISMISSED".equals(action)) {
                    finish();
                } else if ("com.valnelin.sms.ACTION_FONT_SCANNER_FONTS_LIST_CHANGED".equals(action)) {
                    if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
                }
            }
        };
        // register receiver
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valnelin.sms.ACTION_BROADCAST_EVENT");
        intentFilter.addAction("com.valnelin.sms.ACTION_FONT_SCANNER_FONTS_LIST_CHANGED");
        intentFilter.addAction("com.valnelin.sms.ACTION_NOTIFICATION_DISMISSED");
        MessageUtils.registerReceiverWithFilter(this, eventReceiver, intentFilter);
    }

    void showQuickReply() {
        // The stub is inflated once, on first use, and later calls only show the existing view
        // again. The MessageComposer receives this activity as its ComposerHost, whose
        // setSendAction below handles sending.
        if (this.quickReplyView == null) {
            final ViewStub viewStub = (ViewStub) findViewById(R.id.quick_reply);
            quickReplyView = viewStub.inflate();
            replyText = (EditText) quickReplyView.findViewById(R.id.editText);
            new MessageComposer(this, this, false,
                    settings.getAppearance("_popup"));
        } else {
            quickReplyView.setVisibility(View.VISIBLE);
        }
        // Opening the reply raises the keyboard and gives the reply button its pressed background;
        // hideQuickReply reverses both.
        PlatformCompat.getInstance().setShowSoftInput(this, replyText, true);
        PlatformCompat.getInstance().setViewBackground(replyButton,
                PlatformCompat.getInstance().getDrawableCompat(this, R.drawable.button_clicked));
    }

    void hideQuickReply() {
        if (quickReplyView != null) {
            quickReplyView.setVisibility(View.GONE);
        }
        PlatformCompat.getInstance().setViewBackground(replyButton,
                PlatformCompat.getInstance().getDrawableCompat(this, R.drawable.button_selector));
        PlatformCompat.getInstance().setShowSoftInput(this, replyText, false);
    }

    @Override
    protected void onPause() {
        // The draft of the selected conversation is saved on every pause, without hiding the reply
        // view.
        saveDraft(false);
        SmartSMSApplication.getInstance().ready = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putInt("Notify:Selected", position);
        // The draft goes into saved state only when the reply view was inflated and its text field
        // is visible; onCreate restores it under the Notify:Draft key.
        if (quickReplyView != null && replyText.getVisibility() == View.VISIBLE) {
            out.putString("Notify:Draft", replyText.getText().toString());
        }
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the newest intent before the list reloads.
        setIntent(intent);
        reloadMessages();
    }

    @Override
    protected void onResume() {
        SmartSMSApplication.getInstance().ready = true;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        MessageUtils.unregisterReceiver(this, eventReceiver);
        // Any message being spoken stops together with the popup.
        SpeakMessageService.stop(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is overridden right after super.finish; the preference names an anim
        // resource that is looked up by name.
        final String exitAnim = settings.getStringPreference("popup_exitAnim");
        if (exitAnim != null) {
            overridePendingTransition(0, settings.getResourceId("anim", exitAnim));
        }
    }

    void reloadMessages() {
        MessageRepository.execute(new MessageRepository.ResultTask(this) {
            @Override
            public void runInBackground(Object result) {
                final MessageStore store = (MessageStore) result;

                // The wake lock is chosen from the same bit mask: 0x02 gives a full lock that
                // wakes the device, otherwise 0x01 gives a dim lock that wakes it, and otherwise a
                // partial lock is used. For example, 1 gives the dim lock and 3 the full lock.
                final boolean turnScreenOn = (settings.getIntPreference("globalNotificationType") & 0x02) == 0x02;
                final boolean turnScreenOnWithSound = (settings.getIntPreference("globalNotificationType") & 0x01) == 0x01;
                final boolean keepScreenOn = (settings.getIntPreference("globalNotificationType") & 0x06) == 0x06;

                int wakeLock = PowerManager.PARTIAL_WAKE_LOCK;

                if (turnScreenOn) {
                    wakeLock = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                } else if (turnScreenOnWithSound) {
                    wakeLock = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                }

                // wake lock
                WakeLocks.acquireFullWakeLock(MessagePopupNotificationActivity.this, wakeLock);
                // The new lock is acquired before the partial lock is released, so a lock stays
                // held across the switch.
                WakeLocks.releasePartialWakeLock();

                if (keepScreenOn) {
                    // The keyguard is dismissed only when both bits 0x02 and 0x04 are set,
                    // matching showOverLockscreen in onCreate.
                    WakeLocks.disableKeyguard2(MessagePopupNotificationActivity.this);
                }

                postResult(store.listUnseenMessages());
            }

            @Override
            public void onResult(Object result) {
                final Seq<Message> items = (Seq<Message>) result;

                // The list is replaced rather than merged, so pages hold exactly what the store
                // returned.
                messages.clear();
                messages.addAll(items.toCollection());

                // Keeps the selection in range: with position 3 and two messages, the last page,
                // index 1, is picked. An empty list yields -1, which selectPage never uses because
                // it finishes instead.
                selectPage((position != -1) ? Math.min(position, messages.size() - 1) : messages.size() - 1);

                ClearAllLocksReceiver.scheduleClearLocks(context);
            }
        });
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void setSendAction(final MessageComposer.SendAction sendAction) {
        // Nothing is sent when no page is selected, for example with position 0 on an empty list.
        if (position < 0 || position >= messages.size()) {
            return;
        }

        final View progressView = findViewById(R.id.progress);
        progressView.setVisibility(View.VISIBLE);

        Message activeMessage = messages.get(position);
        // The text is read before onSend is called, so nothing onSend does to the composer changes
        // the outgoing body.
        final String messageBody = sendAction.getText();

        final String messageBodyWithSignature;
        // A signature for the recipient's contact is appended only when isSendEnabled is true;
        // otherwise the body goes out as typed.
        if (sendAction.isSendEnabled()) {
            messageBodyWithSignature = MessageUtils.appendSignature(
                    messageStore.lookupByNumber(activeMessage.address), messageBody);
        } else {
            messageBodyWithSignature = messageBody;
        }

        // The message is built here, but only the last task in this method stores it and queues it
        // for delivery.
        final SmsItem newSms = MessageRepository.createOutgoing(activeMessage.conversationId,
                activeMessage.address, messageBodyWithSignature);

        sendAction.onSend();

        // The draft is saved after onSend, so it reflects the composer's text at that point; empty
        // text deletes the conversation's draft.
        saveDraft(false);

        // mark previous messages as read
        final boolean closeOnSend = settings.getBooleanPreference("closePopupWhenSending");

        // Close-on-send marks every seen page read and then reloads; if the reload returns
        // nothing, selectPage finishes the popup.
        if (closeOnSend) {
            final long conversationId = activeMessage.conversationId;

            SpeakMessageService.stop(this);

            MessageRepository.execute(new MessageRepository.ObjectTask(this) {
                @Override
                public void runInBackground(Object result) {
                    final MessageStore store = (MessageStore) result;

                    // Indices in seenPositions map to pages of the current list; pages never
                    // selected are left as they are.
                    for (int i = 0; i < messages.size(); i++) {
                        if (seenPositions.contains(i)) {
                            store.markMessageRead(messages.get(i));
                        }
                    }
                    seenPositions.clear();

                    MessageUtils.broadcastEvent(context, 31, conversationId);

                    new MessageNotifier(context).showMessageNotification();
                    AndroidUpdaterService.markConversation(context, conversationId);

                    postResult(null);
                }

                @Override
                public void onResult(Object result) {
                    reloadMessages();
                }
            });
        } else {
            SpeakMessageService.stop(this);

            final Message message = messages.get(position);
            // Set.remove takes an Object, so the int is boxed and that index is removed from the
            // set.
            seenPositions.remove(position);

            MessageRepository.execute(new MessageRepository.ObjectTask(this) {
                @Override
                public void runInBackground(Object result) {
                    final MessageStore store = (MessageStore) result;

                    store.markMessageRead(message);

                    MessageUtils.broadcastEvent(context, 31, message.conversationId);

                    new MessageNotifier(context).showMessageNotification();

                    if (!message.isMms()) {
                        AndroidUpdaterService.updateMessage(context, message.asSms());
                    }

                    postResult(null);
                }

                @Override
                public void onResult(Object result) {
                    // Drops the replied-to page once the store is updated; if it was the last
                    // page, the popup finishes.
                    removeCurrentMessage();
                }
            });
        }

        // save and deliver
        MessageRepository.executeWithResult(new MessageRepository.ObjectTask(this) {
            @Override
            public void runInBackground(Object result) {
                MessageStore store = (MessageStore) result;
                store.saveSms(newSms, 128);

                // deliver
                SendMessageSMSService.enqueueMessage(context, newSms);

                // The result, and with it hiding the progress view, is skipped once the activity
                // is finishing.
                if (!isFinishing()) {
                    postResult(null);
                }
            }

            @Override
            public void onResult(Object result) {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Does nothing until the reply view has been inflated, because replyText is set only then; the
     * hide flag also closes the reply view.
     */
    void saveDraft(boolean hide) {
        if (replyText != null) {
            if (position >= 0 && position < messages.size()) {
                final Message message = messages.get(position);
                final String text = replyText.getText().toString();

                MessageRepository.execute(new MessageRepository.ActionTask(this) {
                    @Override
                    public void runInBackground(Object result) {
                        MessageStore store = (MessageStore) result;
                        // Empty text clears the stored draft instead of saving an empty one.
                        if (TextUtils.isEmpty(text)) {
                            store.deleteDraft(message.conversationId);
                        } else {
                            store.saveDraft(message.conversationId, text, message.address);
                        }
                    }
                });

                if (hide) hideQuickReply();
            }
        }
    }

    void removeCurrentMessage() {
        // Removes by object, then clamps. With three messages and position 2, the list shrinks to
        // two and page 1 is selected; removing the only message gives max(0, -1) = 0, and
        // selectPage then finishes.
        final Message target = messages.get(position);
        messages.remove(target);
        selectPage(Math.max(0, Math.min(messages.size() - 1, position)));
    }

    void selectPage(int position) {
        // An empty list refreshes any existing adapter so the pager drops its pages, then the
        // popup closes.
        if (messages.isEmpty()) {
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
            finish();
        } else {
            this.position = position;
            // The page being selected counts as seen even without a page-change callback.
            this.seenPositions.add(position);

            // A new adapter is made on each selection; it reads the live messages list, so later
            // removals show through it.
            pagerAdapter = new PopupPagerAdapter(this) {
                @Override
                public Seq<Message> getMessages() {
                    return messages;
                }
            };

            pageIndicator.setViewPager(pager, position);
            // The dots show only when there is a second message.
            pageIndicator.setVisibility(messages.hasIndex(1) ? View.VISIBLE : View.GONE);
        }
    }

}
