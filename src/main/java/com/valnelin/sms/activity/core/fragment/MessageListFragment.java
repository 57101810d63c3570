/*
 * Shows one conversation as an animated message list with a text editor, and runs the actions on
 * those messages. ThreadAdapter loads rows for conversationId from the message store. Long-press
 * starts a batch mode backed by the selection set, and a plain tap opens a per-message popup menu.
 * A broadcast receiver reloads the list when events for the same conversation arrive. Writes go
 * through MessageRepository tasks or TransactionTask: UI changes happen first, the store is
 * updated in the background, and follow-up broadcasts run afterwards. address and conversationId
 * must be set before onCreateView, because the composer, the draft load and the queries read them
 * there.
 */
package com.valnelin.sms.activity.core.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valnelin.ThemeAttrs;
import com.valnelin.app.BaseActivity;
import com.valnelin.app.DateTimePickerDialogFragment;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.fab.ShowHideListener;
import com.valnelin.list.AnimatedListAdapter;
import com.valnelin.popup.ContextMenu;
import com.valnelin.popup.MenuEntry;
import com.valnelin.sms.FeatureFlags;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.activity.core.ComposeMMSActivity;
import com.valnelin.sms.activity.core.MessageListActivity;
import com.valnelin.sms.activity.message.MessageAdapter;
import com.valnelin.sms.activity.message.TextHighlighter;
import com.valnelin.sms.activity.prefs.ConfigureIndividualSettingsActivity;
import com.valnelin.sms.data.Attachment;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.Conversation;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.data.SmsStore;
import com.valnelin.sms.emoji.EmoticonManager;
import com.valnelin.sms.receiver.ScheduleSendReceiver;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.sms.service.SendMessageMMSService;
import com.valnelin.sms.service.SendMessageSMSService;
import com.valnelin.sms.service.SpeakMessageService;
import com.valnelin.sms.util.MessageComposer;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.sms.util.TransactionTask;
import com.valnelin.thread.AsyncExecutorTask;
import com.valnelin.utils.IntentUtils;
import com.valnelin.utils.KeyedSet;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.utils.UndoBar;
import com.valnelin.views.list.SmartListView;

import app.lazy.IndexedSource;
import app.lazy.Seqs;
import app.function.Predicate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public final class MessageListFragment extends DefaultSmsFragment
        implements DateTimePickerDialogFragment.OnDateTimeSetListener, MessageComposer.ComposerHost {

    /**
     * Search-result hint: onLoaded uses messageId to pick the scroll target, and linkify marks the
     * pattern's matches in each body.
     */
    public static final class Highlight {

        public Pattern pattern;

        /** message id to scroll to */
        public long messageId;
    }

    /**
     * When null, no composer is created, the call action does nothing, and saveDraft and
     * markConversationRead do nothing.
     */
    public String address;

    public long conversationId;

    public MessageAdapter adapter;

    public com.valnelin.sms.util.MessageComposer conversationHelper;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the fragment,
     * not the view.
     */
    BroadcastEventReceiver receiver;

    /**
     * Separate highlighting logic for search results
     */
    public Highlight highlight;

    /**
     * Keeps track of the selected messages
     */
    final KeyedSet<Message, Long> selection = new KeyedSet<Message, Long>(
            MessageMapper.getInstance());

    /**
     * Non-null exactly while batch mode is on: set by the long-click listener, cleared in
     * onDestroyActionMode. isActionModeActive and updateSelectionTitle key off it.
     */
    BatchActionCallback actionMode;

    /**
     * limit query results to star'd messages only
     */
    boolean flaggedOnly = false;

    EditText messageEditor;

    SmartListView listView;

    /**
     * Kept so the findViewById override works before getView() returns the inflated layout.
     */
    private View contentView;

    /**
     * user feedback on deletions
     */
    UndoBar undoBar;

    /**
     * Maps a message to its row id, so two Message objects for the same row count as one.
     */
    static Long messageKey(Message message) {
        return message.rowId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on each creation; a caller that wants highlighting sets it after this point.
        highlight = null;

        setHasOptionsMenu(true);

        /* Register a BroadcastReceiver to listen for inbox events */
        receiver = new BroadcastEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valnelin.sms.ACTION_BROADCAST_EVENT");
        filter.addAction("com.valnelin.sms.ACTION_FONT_SCANNER_FONTS_LIST_CHANGED");
        // Both actions go to one receiver, which branches on the intent action.
        MessageUtils.registerReceiverWithFilter(getContext(), receiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The composer exists only when address was set at view creation, hence the null check.
        if (conversationHelper != null) {
            conversationHelper.updateSendVisibility(getActivity());
        }
    }

    public Contact getConversation() {
        // Looked up on every call rather than cached, so contact changes show up on the next call.
        return ContactLookup.getInstance()
                .lookupByNumber(address);
    }

    @Override
    public void onDestroy() {
        MessageUtils.unregisterReceiver(getContext(), receiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = contentView = inflater.inflate(R.layout.fragment_messages, container, false);

        listView = (SmartListView) v.findViewById(R.id.listView);

        messageEditor = (EditText) v.findViewById(R.id.editText);

        ViewGroup root = (ViewGroup) v.findViewById(R.id.root);

        adapter = new ThreadAdapter(root);

        // Wraps the message adapter so inserts and removals animate. Removal picks its side from
        // the message: inbox messages leave to the left, all others to the right.
        AnimatedListAdapter animator =
                new AnimatedListAdapter<MessageAdapter.MessageViewHolder>(listView, adapter) {

                    @Override
                    public int getInsertAnimation() {
                        return R.anim.message_enter;
                    }

                    @Override
                    public int getRemoveAnimation(int position) {
                        return adapter.getMessage(position)
                                .isInbox()
                                ? R.anim.message_exit_left
                                : R.anim.message_exit_right;
                    }
                };

        listView.setAdapter(animator);

        closeable = adapter;

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // While batch mode is on, returning false lets the normal click listener handle
                // the press, which toggles the message in the selection.
                if (actionMode != null) {
                    return false;
                }

                Message message = adapter.getMessage(position);
                // The pressed message is put in the selection before the mode starts, so the title
                // set in onCreateActionMode already counts it (1 item).
                selection.put(message);

                actionMode = new BatchActionCallback();
                ((BaseActivity) getActivity()).startSupportActionMode(actionMode);

                return true;
            }
        });

        if (settings.getBooleanPreference("hideTextEditorOnScroll")) {
            listView.setOnTouchListener(
                    new ShowHideListener(v.findViewById(R.id.editor)));
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final Message message = (Message) parent.getItemAtPosition(position);

                // In batch mode a tap toggles selection and redraws just that row. Otherwise
                // messages of type 4 get no popup menu.
                if (isActionModeActive()) {
                    selection.toggle(message);
                    adapter.notifySelectionChanged(position);
                    updateSelectionTitle();

                } else if (message.type != 4) {
                    TextView body = ((MessageAdapter.MessageViewHolder) view.getTag()).body;
                    openContextMenu(message, body);
                }
            }
        });

        // A draft saved in instance state is shown at once. DraftLoadTask then runs asynchronously
        // and overwrites the editor if the store holds a non-null draft.
        if (savedInstanceState != null) {
            String draft = savedInstanceState.getString("com.valnelin.sms.EXTRA_MESSAGE_BODY");
            if (draft != null) {
                setMessageText(draft);
            }
        }
        new DraftLoadTask(this).execute();

        if (address != null) {
            conversationHelper = new MessageComposer(getActivity(), this, true,
                    settings.getAppearanceFor(getConversation()));
        }
        messageEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Invalidating the options menu on each edit makes onPrepareOptionsMenu re-check
                // whether scheduling is enabled. The isAdded check avoids a null activity after
                // detach.
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        });

        // Preference value 1 puts the undo bar at the top; any other value puts it at the bottom.
        // The animations slide in from the matching edge.
        final boolean undobarTop = settings.getIntPreference("undobarOnDeletePosition") == 1;

        undoBar = new UndoBar(v.findViewById(undobarTop ? R.id.undobar_top : R.id.undobar_bottom));
        undoBar.setAnimations(undobarTop ? R.anim.slide_in_appear_down : R.anim.slide_in_appear_up,
                undobarTop ? R.anim.slide_out_disappear_up : R.anim.slide_out_disappear_down);

        return v;
    }

    void updateSelectionTitle() {
        // Does nothing outside batch mode. For example, 3 selected messages set a title from the
        // plural resource with count 3.
        if (actionMode != null) {
            int check = selection.size();
            actionMode.mode.setTitle(
                    getResources().getQuantityString(R.plurals.items_selected, check, check));
        }
    }

    boolean isActionModeActive() {
        return actionMode != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        final FragmentActivity a = getActivity();
        final Contact c = getConversation();

        // With a null address the call item is ignored, but the event is still passed to the
        // superclass.
        if (itemId == R.id.menu_call) {
            if (address != null) {
                startActivity(IntentUtils.dialIntent(address));
            }
            return super.onOptionsItemSelected(item);

        } else if (itemId == R.id.menu_flagged) {
            // Reloads without clearing, so the old rows stay visible until the new query finishes.
            flaggedOnly = !flaggedOnly;
            reloadMessages(false);
            return true;

        } else if (itemId == R.id.menu_send_schedule) {
            // Scheduling needs text to send; with an empty editor the item only forwards to the
            // superclass.
            if (!TextUtils.isEmpty(messageEditor.getText()
                    .toString())) {

                MessageRepository.execute(new MessageRepository.ResultTask(getContext()) {

                    // The background step always posts TRUE, so onResult goes to the date-time
                    // picker. The picker calls back into onDateTimeSet through this fragment.
                    @Override
                    public void runInBackground(Object store) {
                        postResult(Boolean.TRUE);
                    }

                    @Override
                    public void onResult(Object result) {
                        if (!(Boolean) result) {
                            StyledDialogBuilder.licenseErrorDialog(getActivity(),
                                    getString(R.string.pro_schedules))
                                    .show2();
                        } else {
                            StyledDialogBuilder.dateTimePickerDialog(getActivity(), true, true,
                                    System.currentTimeMillis(), MessageListFragment.this)
                                    .show2();
                        }
                    }
                });
            }
            return super.onOptionsItemSelected(item);

        } else if (itemId == R.id.menu_toArchive) {
            // Moves the conversation to folder 2 inside a transaction. Only after the commit does
            // it set result code 3 on the activity and close it with the zoom and slide-out
            // animation.
            new TransactionTask() {

                @Override
                protected void doInTransaction(MessageStore s) {
                    s.setConversationFolder(conversationId, 2);
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    Activity activity = getActivity();
                    activity.setResult(3);
                    activity.finish();
                    activity.overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_down);
                }

            }.execute();
            return super.onOptionsItemSelected(item);

        } else if (itemId == R.id.menu_compose_mms) {
            if (FeatureFlags.mmsDownloadEnabled) {
                // The editor text moves into the compose intent and the editor is cleared. The
                // onPause draft save then sees empty text and deletes any stored draft instead of
                // saving it twice.
                Intent i = new Intent(getActivity(), ComposeMMSActivity.class);
                i.setData(Uri.parse("tel:" + address));
                i.setAction("com.valnelin.sms.ACTION_COMPOSE_MMS");
                i.putExtra(Intent.EXTRA_TEXT, messageEditor.getText());
                messageEditor.setText(null);
                startActivity(i);
                getActivity().overridePendingTransition(0, 0);
            } else {
                Toast.makeText(getActivity(), R.string.mms_need_ics, Toast.LENGTH_SHORT)
                        .show();
            }
            return super.onOptionsItemSelected(item);
        } else if (itemId == R.id.menu_ind_notification) {

            if (settings.getContactNotifications()
                    .size() < Integer.MAX_VALUE || settings.getContactNotifications()
                    .containsKey(c)) {
                Intent configureIntent = ActivityLauncher.notificationIntent(a, c);
                startActivity(configureIntent);
            } else {
                StyledDialogBuilder.licenseErrorDialog(a,
                        a.getString(R.string.pro_personalization, Integer.MAX_VALUE))
                        .show2();
            }
            return true;

        } else if (itemId == R.id.menu_ind_appearance) {

            // Request code 10 is matched in onActivityResult to reapply the contact's appearance
            // once the settings screen returns OK.
            if (settings.getContactAppearances()
                    .size() < Integer.MAX_VALUE || settings.getContactAppearances()
                    .containsKey(c)) {
                startActivityForResult(ActivityLauncher.contactPreferenceIntent(a, c), 10);
            } else {
                StyledDialogBuilder.licenseErrorDialog(a,
                        a.getString(R.string.pro_personalization, Integer.MAX_VALUE))
                        .show2();
            }
            return true;

        } else if (itemId == R.id.menu_ind_signature) {

            if (settings.getContactSignatures()
                    .size() < Integer.MAX_VALUE || settings.getContactSignatures()
                    .containsKey(c)) {
                settings.setSignature(c, settings.getSignature(c));
                ConfigureIndividualSettingsActivity.ContactListFragment.editSignature(a, c);
            } else {
                StyledDialogBuilder.licenseErrorDialog(a,
                        a.getString(R.string.pro_personalization, Integer.MAX_VALUE))
                        .show2();
            }
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // messageEditor is null until onCreateView, so the item stays disabled before the view
        // exists and whenever the editor is empty.
        menu.findItem(R.id.menu_send_schedule)
                .setEnabled(
                        messageEditor != null && !TextUtils.isEmpty(messageEditor.getText()));
    }

    @Override
    public void onDateTimeSet(DateTimePickerDialogFragment dialog, final long date) {

        // Address and text are captured on the UI thread before the background task, because the
        // editor is cleared below before the task runs.
        final String recipient = address;
        final String text = messageEditor.getText()
                .toString();

        MessageRepository.execute(new MessageRepository.ObjectTask(getContext()) {

            @Override
            public void runInBackground(Object o) {
                MessageStore store = (MessageStore) o;
                Message.MessageKey message = new Message.MessageKey();
                message.address = recipient;
                message.body = text;
                message.date = date;
                // Saved with the chosen time as its date. onResult then reschedules the send
                // alarms so the new entry gets an alarm.
                store.saveScheduled(message);
                postResult(null);
            }

            @Override
            public void onResult(Object result) {
                /* Enforce the alarms are setup */
                ScheduleSendReceiver.rescheduleSendAlarms(context);

                Toast.makeText(context, R.string.message_scheduled, Toast.LENGTH_SHORT)
                        .show();
            }

        });

        // Clearing before finish makes the onPause draft save delete the draft, so the scheduled
        // text is not also kept as a draft.
        messageEditor.setText(null);

        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request started from the appearance menu item. Only a RESULT_OK return
        // reloads the adapter's appearance settings.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            /* Config options were changed... */
            adapter.setPreferences(settings.getAppearanceFor(getConversation()));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        // The draft is saved before the superclass pause, while the editor still holds the text.
        saveDraft();
        undoBar.dismiss();
        super.onPause();
    }

    public void saveDraft() {
        if (address != null) {
            final String text = messageEditor.getText()
                    .toString();

            MessageRepository.execute(new MessageRepository.ObjectTask(getContext()) {

                @Override
                public void runInBackground(Object o) {
                    MessageStore store = (MessageStore) o;
                    boolean modified;
                    // Non-empty text is saved and posts a result, which shows the toast. Empty
                    // text deletes the draft, and only an actual deletion counts as a change.
                    if (!text.isEmpty()) {
                        store.saveDraft(conversationId, text, address);
                        postResult(null); /* signal to show toast */
                        modified = true;
                    } else {
                        modified = store.deleteDraft(conversationId);
                    }
                    if (modified) {
                        // Event 8 goes out only on a change. This fragment's own receiver handles
                        // event 8 for the same conversation by reloading the list.
                        MessageUtils.broadcastEvent(context, 8, conversationId);
                    }
                }

                @Override
                public void onResult(Object result) {
                    Toast.makeText(context, R.string.saved_draft, Toast.LENGTH_SHORT)
                            .show();
                }

            });
        }
    }

    /**
     * The contextual menu for single message actions
     */
    private void openContextMenu(Message message, TextView anchor) {

        final Context context = getContext();
        final ContextMenu menu = new ContextMenu(context);

        // Entries are added in display order and shown only when their condition holds. Each
        // entry's action is built by a factory from the message.
        if (message.isMms()) {
            MenuEntry playButton = new MenuEntry();
            playButton.title = R.string.action_play;
            playButton.icon = R.drawable.ic_images_slideshow_dark;
            playButton.action = OpenSlideshowTask.create(this, context, message);
            menu.add(playButton);
        }

        // Locked messages get no entry with the delete title.
        if (!message.locked) {
            MenuEntry deleteMsgButton = new MenuEntry();
            deleteMsgButton.title = R.string.action_delete;
            deleteMsgButton.icon = R.drawable.ic_content_discard_dark;
            deleteMsgButton.action = ForwardMessageTask.create(this, message);
            menu.add(deleteMsgButton);
        }

        MenuEntry copyMsgButton = new MenuEntry();
        copyMsgButton.title = R.string.action_copy_text;
        copyMsgButton.icon = R.drawable.ic_content_copy_dark;
        copyMsgButton.action = RestoreMessageTask.create(context, message);
        menu.add(copyMsgButton);

        final boolean viewDetailsButtonVisible;
        // Only message types 1 and 2 get the details, star and lock entries.
        switch (message.type) {
            case 1:
            case 2:
                viewDetailsButtonVisible = true;
                break;
            default:
                viewDetailsButtonVisible = false;
        }
        if (viewDetailsButtonVisible) {
            MenuEntry viewDetailsButton = new MenuEntry();
            viewDetailsButton.title = R.string.action_view_details;
            viewDetailsButton.icon = R.drawable.ic_action_about_dark;
            viewDetailsButton.action = CopyMessageTask.create(this, message, context);
            menu.add(viewDetailsButton);

            MenuEntry starMsgButton = new MenuEntry();
            // Bit 0 of flags picks the title: flags 3 has bit 0 set and shows unstar, flags 2
            // shows star.
            starMsgButton.title = (message.flags & 1) == 1
                    ? R.string.action_unstar
                    : R.string.action_star;
            starMsgButton.icon = R.drawable.ic_rating_favorite_dark;
            starMsgButton.action = ResendMessageTask.create(this, message);
            menu.add(starMsgButton);

            MenuEntry lockMsgButton = new MenuEntry();
            lockMsgButton.title = message.locked ? R.string.action_unlock : R.string.action_lock;
            lockMsgButton.icon = message.locked ? R.drawable.ic_device_access_not_secure_dark
                    : R.drawable.ic_device_access_secure_dark;
            lockMsgButton.action = ReportMessageTask.create(this, message);
            menu.add(lockMsgButton);
        }

        // The resend entry needs a message that is neither inbox nor type 4. For MMS it is also
        // limited to type 5 with MMS enabled, and the app must be the default SMS app.
        boolean resendMsgBtnVisible = !message.isInbox() && message.type != 4;
        if (message.isMms()) {
            resendMsgBtnVisible &= message.type == 5 && FeatureFlags.mmsDownloadEnabled;
        }
        if (resendMsgBtnVisible && MessageUtils.isDefaultSmsApp(context)) {
            MenuEntry resendMsgButton = new MenuEntry();
            resendMsgButton.title = R.string.action_resend;
            resendMsgButton.icon = R.drawable.ic_social_send_now_dark;
            resendMsgButton.action = ToggleStarTask.create(this, message);
            menu.add(resendMsgButton);
        }

        // For SMS, type 5 gets the edit entry. Any other type gets the forward entry, but only
        // when the app is the default SMS app.
        if (!message.isMms()) {
            if (message.type == 5) {
                MenuEntry editMsgButton = new MenuEntry();
                editMsgButton.title = R.string.action_edit;
                editMsgButton.icon = R.drawable.ic_content_edit_dark;
                editMsgButton.action = MarkReadTask.create(this, message);
                menu.add(editMsgButton);

            } else if (MessageUtils.isDefaultSmsApp(context)) {
                // forwarding is offered for SMS only
                MenuEntry fwdMsgButton = new MenuEntry();
                fwdMsgButton.title = R.string.action_forward;
                fwdMsgButton.icon = R.drawable.ic_social_forward_dark;
                fwdMsgButton.action = ShareTextTask.create(this, context, message);
                menu.add(fwdMsgButton);
            }
        }

        MenuEntry speakMsgButton = new MenuEntry();
        speakMsgButton.title = R.string.action_speak;
        speakMsgButton.icon = R.drawable.ic_device_access_volume_on_dark;
        speakMsgButton.action = DeleteMessageTask.create(context, message);
        menu.add(speakMsgButton);

        /* offer the links found in the message */
        URLSpan[] spans = anchor.getUrls();

        // Link entries depend on the spans in the rendered body: none adds nothing, one adds a
        // single open entry, two or more add an entry for choosing among them.
        if (spans.length == 1) {
            MenuEntry urlButton = new MenuEntry();
            urlButton.title = R.string.action_open_link;
            urlButton.icon = R.drawable.ic_location_web_site_dark;
            urlButton.action = UrlSpanTask.create(spans, anchor);
            menu.add(urlButton);

        } else if (spans.length > 1) {
            MenuEntry multiUrlButton = new MenuEntry();
            multiUrlButton.title = R.string.action_open_links;
            multiUrlButton.icon = R.drawable.ic_location_web_site_dark;
            multiUrlButton.action = UrlMenuTask.create(this, spans, anchor);
            menu.add(multiUrlButton);
        }

        menu.show(anchor);
    }

    static void copyMessageText(Context context, Message message) {
        PlatformCompat.getInstance().copyToClipboard(context, (CharSequence) message.body);
    }

    static void speakMessage(Context context, Message message) {
        SpeakMessageService.speak(context, message.body);
    }

    static void openFirstLink(URLSpan[] spans, TextView view) {
        // Assumes at least one span; callers build this action only when spans.length is 1.
        spans[0].onClick(view);
    }

    static void openLink(URLSpan span, TextView view, FragmentActivity activity) {
        // Any exception from the span's click, such as no activity able to handle the link, shows
        // an error dialog instead of crashing.
        try {
            span.onClick(view);
        } catch (Exception e) {
            StyledDialogBuilder.errorDialog(activity)
                    .setMessageRes(R.string.no_intent_found)
                    .show2();
        }
    }

    /**
     * Listens to external broadcast events and reloads the messages if necessary
     */
    final class BroadcastEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.valnelin.sms.ACTION_BROADCAST_EVENT".equals(intent.getAction())) {
                int eventType = intent.getIntExtra("com.valnelin.sms.EXTRA_BROADCAST_TYPE", 0x0);

                // Bit 0x20 closes the screen whatever other bits are set. The switch below only
                // matches the exact values 1, 2, 8 and 16, so a combined value such as 3 is
                // ignored.
                if ((eventType & 0x20) == 0x20) {
                    getActivity().finish();

                } else {
                    switch (eventType) {
                        case 1:
                        case 2:
                        case 8:
                        case 16: {
                            final long eventConversationId = intent
                                    .getLongExtra("com.valnelin.sms.EXTRA_CONVERSATION_ID", 0L);
                            // Events for other conversations are ignored. A match reloads without
                            // clearing the list first.
                            if (eventConversationId == conversationId) {
                                reloadMessages(false);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else if ("com.valnelin.sms.ACTION_FONT_SCANNER_FONTS_LIST_CHANGED".equals(
                    intent.getAction())) {
                /* fonts updated, redraw the list */
                if (adapter != null) {
                    adapter.notifyChanged();
                }
            }
        }

    }

    /**
     * Listens to ActionBar events for contextual menu
     */
    final class BatchActionCallback implements ActionMode.Callback {

        ActionMode mode;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The mode is stored before updateSelectionTitle, which reads actionMode.mode to set
            // the title.
            this.mode = mode;

            // update view to show selected messages
            adapter.notifyChanged();

            mode.getMenuInflater()
                    .inflate(R.menu.menu_message_batch, menu);

            updateSelectionTitle();
            ((BaseActivity) getActivity()).getHelper()
                    .setStatusBarColor2(0xff444444);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Delete is enabled if at least one selected message is unlocked: two selected
            // messages that are both locked leave it disabled.
            menu.findItem(R.id.menu_delete)
                    .setEnabled(!
                            // ensure there is at least one un-locked selection to delete
                            selection.asList()
                                    .reject(new Predicate() {

                                        @Override
                                        public boolean test(Object object) {
                                            return ((Message) object).locked;
                                        }
                                    })
                                    .isEmpty());
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int itemId = item.getItemId();

            if (itemId == R.id.menu_mark_all) {
                /* select all messages */
                ((BaseActivity) getActivity()).taskHelper.execute(new AsyncExecutorTask(37) {

                    @Override
                    protected boolean showsProgress() {
                        // progress is only shown for more than 100 messages
                        return adapter.getItemCount() > 100 && super.showsProgress();
                    }

                    @Override
                    public Object doInBackground2() {
                        int xc = 0, check = adapter.getItemCount();
                        for (Iterator iterator = Seqs.of(adapter.getItems()).iterator(); iterator.hasNext();) {
                            Message message = (Message) iterator.next();
                            publishProgress(++xc, check);
                            // If cancelled, the loop stops early and leaves a partial selection;
                            // onFinish still redraws and updates the title.
                            if (isCancelled()) {
                                break;
                            }
                            selection.put(message);
                        }
                        return null;
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        adapter.notifyChanged();
                        updateSelectionTitle();
                    }
                });

                return true;
            } else {
                // The selection is copied to an array, so later changes to the selection do not
                // affect this action. An empty selection consumes nothing.
                final Message[] messages = selection.asList()
                        .toTypedArray(Message.class);

                if (messages.length == 0) {
                    return false;
                }

                // Star and lock leave the mode open and fall through to return false; only delete
                // ends the mode here.
                if (itemId == R.id.menu_star) {
                    toggleStar(messages);
                } else if (itemId == R.id.menu_lock) {
                    toggleLock(messages);
                } else if (itemId == R.id.menu_delete) {
                    // Deletion is immediate when trash is on or confirmation is off; otherwise a
                    // dialog asks first. In both cases mode.finish() runs right away, before any
                    // confirmation answer.
                    if (settings.getBooleanPreference("trashEnabled") || !settings.getBooleanPreference(
                            "askConfirmOnDeletion")) {
                        // deleteMessagesInternal removes the messages and persists the removal,
                        // then deleteMessages offers undo or closes the empty screen.
                        deleteMessagesInternal(true, messages);
                        deleteMessages(messages);
                    } else {
                        confirmDelete(messages);
                    }
                    mode.finish();
                    return true;
                }
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // actionMode is cleared before the redraw, so bindMessage sees batch mode off and
            // drops the selection background on every row.
            actionMode = null;

            selection.clear();
            adapter.notifyChanged();

            ((BaseActivity) getActivity()).getHelper()
                    .restoreStatusBarColor();
        }

    }

    /**
     * Single-message delete follows the same rule as the batch delete: immediate when trash is on
     * or confirmation is off, otherwise a question dialog.
     */
    void deleteMessage(Message message) {
        /* show a confirmation dialog... */
        if (settings.getBooleanPreference("trashEnabled") || !settings.getBooleanPreference(
                "askConfirmOnDeletion")) {
            deleteMessagesInternal(true, message);
            deleteMessages(message);
        } else {
            confirmDelete(message);
        }
    }

    void starMessage(Message message) {
        toggleStar(message);
    }

    void resendMessage(final Message message) {
        // Type 5 is sent again as it is. Any other type is sent as a new outgoing message with the
        // same body; isSendEnabled returns false, so setSendAction adds no signature.
        if (message.type == 5) {
            retrySendMessage(message);
        } else {
            setSendAction(new MessageComposer.SendAction() {

                @Override
                public void onSend() {
                }

                @Override
                public String getText() {
                    return message.body;
                }

                @Override
                public boolean isSendEnabled() {
                    return false;
                }

            });
        }
    }

    void lockMessage(Message message) {
        toggleLock(message);
    }

    void editMessage(Message message) {
        Intent i = new Intent("com.valnelin.sms.ACTION_RETRY_SEND_MESSAGES");
        i.setPackage(getContext().getPackageName());
        MessageUtils.sendLocalBroadcast(getContext(), i);

        // showUI is false, so this removal never closes the screen; the body then goes back into
        // the editor for changing.
        deleteMessagesInternal(false, message);

        // restore text into editor
        setMessageText(message.body);
    }

    final class ThreadAdapter extends MessageAdapter {

        /**
         * Read once per adapter from the current theme.
         */
        final int selectionColor = ThemeAttrs.getThemeColor(getActivity(),
                R.attr.ListViewSelection);

        private boolean emptyViewSet;

        ThreadAdapter(ViewGroup container) {
            super(getActivity(), container, listView);
        }

        @Override
        protected IndexedSource<Message> queryItems() {
            // Flagged-only mode asks for type 12, normal mode for type 4; the sort order comes
            // from the messageSortType preference.
            final int type = flaggedOnly ? 12 : 4;
            final int sort = settings.getIntPreference("messageSortType");
            final MessageRepository repository = MessageRepository.ensureLockState();
            try {
                MessageStore store = repository.acquire();
                return store.listConversationMessages(conversationId, sort, type);
            } finally {
                // Releasing in finally frees the repository even when the query throws.
                repository.release();
            }

        }

        @Override
        protected void onLoaded() {
            super.onLoaded();

            // scroll to the highlighted message, if any
            boolean focused = false;
            // A positive highlight id is searched linearly. If no row has that id, the list falls
            // back to the bottom as if no highlight were set.
            if (highlight != null) {
                if (highlight.messageId > 0L) {
                    final long messageId = highlight.messageId;
                    int target = -1;

                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        if (adapter.getItemId(i) == messageId) {
                            target = i;
                            break;
                        }
                    }
                    if (target >= 0) {
                        listView.setSelection(target);
                        focused = true;
                    }
                }
            }

            // Without a focused highlight the list shows the newest row: with 50 items it selects
            // position 49.
            if (!focused && getItemCount() > 0) {
                listView.setSelection(getItemCount() - 1);
            }

            if (isAdded() && getItemCount() > 0) {
                final MessageListActivity activity = (MessageListActivity) getActivity();
                // The host must be a MessageListActivity. The first recipient whose number loosely
                // matches the bottom message's address becomes the selected navigation item.
                final String bottomAddress = adapter.getMessage(adapter.getItemCount() - 1).address;
                // select the recipient of the last message
                if (activity.recipientAdapter != null) {
                    MessageListActivity.RecipientAdapter recipients = activity.recipientAdapter;
                    for (int i = 0; i < recipients.addresses.length; i++) {
                        if (PhoneNumberUtils.compare(recipients.addresses[i], bottomAddress)) {
                            activity.getSupportActionBar().setSelectedNavigationItem(i);
                            break;
                        }
                    }
                }

                // The empty view is attached once, after the first load that has items.
                if (!emptyViewSet) {
                    listView.setEmptyView(getView().findViewById(R.id.emptyView));
                    emptyViewSet = true;
                }
            }
        }

        @Override
        public Spannable linkify(TextView messageView, String body) {
            Spannable linkified = super.linkify(messageView, body);

            // Highlight matching runs on the linkified text, so search matches and links sit
            // together in the same Spannable.
            if (linkified != null && highlight != null) {
                TextHighlighter.highlightMatches(linkified, highlight.pattern);
            }

            return linkified;
        }

        @Override
        public boolean isSelected(int vPosition) {
            Message message = getMessage(vPosition);
            return selection.contains(message);
        }

        @Override
        public void bindMessage(MessageAdapter.MessageViewHolder holder, Message message, int vPosition) {
            super.bindMessage(holder, message, vPosition);

            // The background is set on every bind, selected color or transparent, so a recycled
            // row never keeps an old selection color.
            final boolean selected = isActionModeActive() && selection.contains(message);
            holder.itemView.setBackgroundColor(selected ? selectionColor : 0x0);
        }
    }

    protected void deleteMessages(final Message... messages) {
        // With the undo bar on, its text counts the removed messages (3 removed uses the plural
        // with 3). Undo writes the messages back and reloads. Hiding the bar closes the screen
        // only if the list is empty.
        if (settings.getBooleanPreference("showUndobarOnDelete")) {
            undoBar.message = getResources().getQuantityString(R.plurals.undo_deleted,
                    messages.length, messages.length);
            undoBar.listener = new UndoBar.UndoBarListener() {

                @Override
                public void onUndo() {
                    MessageUtils.updateMessages(getContext(), messages);
                    adapter.reload();
                }

                @Override
                public void onHide() {
                    if (adapter.getItemCount() == 0 && isAdded()) {
                        getActivity().finish();
                    }
                }
            };
            undoBar.show();
        } else {
            // close the screen when no messages are left
            if (adapter.getItemCount() == 0 && isAdded()) {
                getActivity().finish();
            }
        }
    }

    void deleteMessagesNow(Message[] messages) {
        // Removes with showUI on but offers no undo bar.
        deleteMessagesInternal(true, messages);
    }

    /**
     * force view reload
     */
    public void reloadMessages(boolean clearFirst) {
        // Clearing first blanks the list before the reload fills it again.
        if (clearFirst) {
            adapter.setItems((IndexedSource<Message>) null);
        }

        adapter.reload();
    }

    public void markConversationRead() {
        if (address != null) {

            MessageRepository.execute(new MessageRepository.ResultTask(getContext()) {

                @Override
                public void runInBackground(Object o) {
                    MessageStore store = (MessageStore) o;
                    // Work happens only for an existing conversation with unread messages: mark
                    // read in the store, broadcast event 8, sync the read state through the
                    // updater service, and refresh the notification.
                    Conversation conversation = store.getConversation(conversationId);

                    final Context c = context;
                    if (conversation != null && conversation.unreadCount != 0) {
                        store.markConversationRead(conversationId);
                        // tell any inbox to update itself about this now...
                        MessageUtils.broadcastEvent(c, 8, conversationId);
                        /* Ensure data is also synced */
                        AndroidUpdaterService.markConversation(c, conversationId);
                        new MessageNotifier(c).showMessageNotification();
                    }

                    // TRUE is posted even when nothing changed, so onResult always runs. The host
                    // is told only if it is a MessageListActivity and the fragment is still
                    // attached.
                    postResult(Boolean.TRUE);
                }

                @Override
                public void onResult(Object result) {
                    if (isAdded()) {
                        Context a = context;
                        if (a instanceof MessageListActivity) {
                            ((MessageListActivity) a).onConversationRead();
                        }
                    }
                }

            });
        }
    }

    protected void deleteMessagesInternal(final boolean showUI, final Message... messages) {
        // close after delete if no messages are left, the editor is empty and the trash is off
        final boolean showUIandDie =
                showUI && adapter.getItemCount() - messages.length == 0 && TextUtils.isEmpty(
                        messageEditor.getText()) && !settings.getBooleanPreference("trashEnabled");

        final Context context = getContext();
        new TransactionTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the transaction: each row is animated out by its
                // index, and messages of type 5 or 4 also send the retry broadcast.
                for (Message message : messages) {
                    adapter.notifyItemRemoved(message.index);
                    if (message.type == 5 || message.type == 4) {
                        Intent i = new Intent("com.valnelin.sms.ACTION_RETRY_SEND_MESSAGES");
                        i.setPackage(getContext().getPackageName());
                        MessageUtils.sendLocalBroadcast(getContext(), i);
                    }
                }
            }

            @Override
            protected void doInTransaction(MessageStore store) {
                store.removeMessagesFromConversation(
                        store.getConversation(conversationId), messages);

                // Only non-MMS messages are passed on for deletion from the Android message store.
                List<SmsItem> msgs = new ArrayList<>();
                for (Message m : messages) {
                    if (!m.isMms()) {
                        msgs.add(m.asSms());
                    }
                }
                /* remove the SMS from the Android message store as well */
                AndroidUpdaterService.deleteMessages(context, msgs.toArray(new SmsItem[msgs.size()]));
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                // tells inbox pane to reload items
                MessageUtils.broadcastEvent(context, 4, conversationId);

                // Closes the screen when the list is now empty; otherwise marks the conversation
                // read.
                if (showUIandDie) {
                    if (isAdded()) {
                        getActivity().finish();
                    }
                } else {
                    markConversationRead();
                }
            }

        }.execute();
    }

    protected void toggleStar(final Message... messages) {

        // Needs at least one message. Every message gets the first message's flags with bit 0
        // flipped: first flags 0 gives 1 for all, first flags 3 gives 2 for all.
        final int newFlags = messages[0].flags ^ 1;

        new TransactionTask() {

            @Override
            protected void onPreExecute() {
                // The in-memory flags and rows update on the UI thread before the store write, so
                // the star shows at once.
                for (Message message : messages) {
                    message.flags = newFlags;
                    adapter.notifySelectionChanged(message.index);
                }
            }

            @Override
            protected void doInTransaction(MessageStore s) {
                SmsStore smsStore = new SmsStore(getContext());
                boolean setLegacyMessage =
                        settings.getBooleanPreference("keepAndroidMessagesUpdated");
                // MMS are saved with the new flags; SMS are saved as SMS and also mirrored into
                // the Android store when keepAndroidMessagesUpdated is on.
                for (Message message : messages) {
                    if (message.isMms()) {
                        s.saveMms(message.asMms(), newFlags, new Attachment[0]);
                    } else {
                        SmsItem sms = message.asSms();
                        s.saveSms(sms, 0);
                        if (setLegacyMessage) {
                            smsStore.updateMatching(sms);
                        }
                    }
                }
            }

        }.execute();
    }

    protected void toggleLock(final Message... messages) {
        // Needs at least one message. All messages take the negation of the first one's lock
        // state, so a mixed selection ends up uniform.
        final boolean newLocked = !messages[0].locked;

        new TransactionTask() {

            @Override
            protected void onPreExecute() {
                for (Message message : messages) {
                    message.locked = newLocked;
                    adapter.notifySelectionChanged(message.index);
                }
            }

            @Override
            protected void doInTransaction(MessageStore s) {
                SmsStore smsStore = new SmsStore(getContext());
                boolean setLegacyMessage =
                        settings.getBooleanPreference("keepAndroidMessagesUpdated");
                for (Message message : messages) {
                    if (message.isMms()) {
                        s.saveMms(message.asMms(), 0, new Attachment[0]);
                    } else {
                        SmsItem sms = message.asSms();
                        s.saveSms(sms, 0);
                        if (setLegacyMessage) {
                            smsStore.updateMatching(sms);
                        }
                    }
                }
            }

        }.execute();
    }

    public void setMessageText(String text) {
        // Ignored when detached, because the editor and context are unusable then. The cursor
        // moves to the end of the raw text only when text is non-null.
        if (isAdded()) {
            messageEditor.setText(EmoticonManager.getInstance(getContext())
                    .applyEmoticons(messageEditor, text));
            if (text != null) {
                messageEditor.setSelection(text.length());
            }
        }
    }

    @Override
    public void setSendAction(MessageComposer.SendAction sendAction) {
        final String body = sendAction.getText();
        final String txt;
        if (sendAction.isSendEnabled()) {
            // The contact's signature is appended only when the action reports sending enabled;
            // otherwise the body is used unchanged.
            txt = MessageUtils.appendSignature(getConversation(), body);
        } else {
            txt = body;
        }
        sendAction.onSend();
        // The outgoing record is built on the UI thread, saved with value 128 in the background,
        // then appended at the end of the list and handed to retrySendMessage.
        final SmsItem message = MessageRepository.createOutgoing(conversationId, address, txt);

        MessageRepository.execute(new MessageRepository.ObjectTask(getContext()) {

            @Override
            public void runInBackground(Object o) {
                ((MessageStore) o).saveSms(message, 128);
                postResult(null);
            }

            @Override
            public void onResult(Object result) {
                adapter.notifyItemAdded(adapter.getItemCount());
                retrySendMessage(message);
            }

        });
    }

    protected void retrySendMessage(Message message) {
        // Clearing the highlight makes the next load scroll to the bottom, where the sent message
        // appears.
        highlight = null;

        // Marking the message type 4 before sending redraws its row right away.
        if (message.type != 4) {
            message.type = 4;
            adapter.notifySelectionChanged(message.index);
        }

        // Sending needs an attached activity; when detached, only the in-memory type change and
        // redraw happen.
        if (isAdded()) {
            Context context = getActivity();

            Intent i = new Intent("com.valnelin.sms.ACTION_RETRY_SEND_MESSAGES");
            i.setPackage(context.getPackageName());
            MessageUtils.sendLocalBroadcast(context, i);

            // MMS go to the MMS send service, everything else is queued for SMS sending; the
            // conversation is then marked read.
            if (message.isMms()) {
                SendMessageMMSService.send(context, message.asMms());
            } else {
                SendMessageSMSService.enqueueMessage(context, message.asSms());
            }

            markConversationRead();
        }
    }

    protected void confirmDelete(final Message... messages) {
        // An empty array shows no dialog. One message uses the plural without a count argument;
        // more messages pass the count, such as 4.
        if (messages.length > 0) {
            String message;
            if (messages.length == 1) {
                message = getResources().getQuantityString(R.plurals.ask_delete_messages, 1);
            } else {
                message = getResources().getQuantityString(R.plurals.ask_delete_messages,
                        messages.length, messages.length);
            }
            StyledDialogBuilder.questionDialog(getActivity())
                    .setMessage(message)
                    .setPositiveListener(new MessageSelectionCallback(this, messages))
                    .show2();
        }
    }

    @Override
    public View findViewById(int id) {
        // The composer looks its views up while onCreateView runs, before getView() is set.
        return contentView.findViewById(id);
    }
}
