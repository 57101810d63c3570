/*
 * Shows the conversations of one folder, chosen by listMode, and handles what the user does to
 * them. onCreateView builds the adapter, swipe callbacks and undo bar, and checks through
 * checkPrivateAccess whether the store needs initializing before the list loads. A long-press
 * toggle starts a support action mode whose callback acts on selectedConversations. Moves go
 * through moveConversations, and deletes go through a confirm dialog to executeDelete. A broadcast
 * receiver, registered in onCreate and removed in onDestroy, reloads or redraws the list when
 * outside events arrive.
 */
package com.valnelin.sms.activity.core.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.lazy.IndexedSource;
import com.valnelin.ThemeAttrs;
import com.valnelin.app.BaseActivity;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.list.AnimatedListAdapter;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.activity.core.ConversationListActivity;
import com.valnelin.sms.activity.core.ThemedBaseActivity;
import com.valnelin.sms.activity.message.ConversationListAdapter;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.Conversation;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageSchema;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.util.InitTask;
import com.valnelin.sms.util.MessageUpdateTask;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.thread.ActivityTaskHelper;
import com.valnelin.utils.IntentUtils;
import com.valnelin.utils.KeyedSet;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.utils.UndoBar;
import com.valnelin.views.list.SwipeListView;

/**
 * Helper classes in this package reach adapter, listMode, undoBar and the batch-mode methods
 * directly, so these must stay package-visible.
 */
public final class ConversationListFragment extends DefaultSmsFragment
        implements MessageSchema {

    /**
     * Created in onCreateView and null before it; refreshList, onDestroyActionMode and the font
     * receiver branch check for null.
     */
    public ConversationListAdapter adapter;
    SwipeListView listView;
    ConversationBroadcastReceiver receiver;
    UndoBar undoBar;
    /**
     * Folder shown by this list: 0 is the inbox, 1 the private folder and 2 the archive, going by
     * how the swipe and move code treat them. It is also passed to the store to list and mark
     * conversations read.
     */
    public int listMode = 0;

    /**
     * Keyed through ConversationIdFunction, so a conversation's selection is matched by its rowId.
     */
    final KeyedSet<Conversation, Long> selectedConversations
            = new KeyedSet<>(ConversationIdFunction.getInstance());
    /**
     * Non-null only while batch action mode is running; onToggleSelection sets it and
     * onDestroyActionMode clears it.
     */
    BatchActionModeCallback actionCallback;
    /**
     * Set after each load; while true, long-press does not start batch mode and item clicks do
     * nothing.
     */
    boolean listEmpty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The same receiver instance must be kept so onDestroy can unregister it.
        receiver = new ConversationBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valnelin.sms.ACTION_BROADCAST_EVENT");
        filter.addAction("com.valnelin.sms.ACTION_FONT_SCANNER_FONTS_LIST_CHANGED");
        filter.addAction("com.valnelin.sms.NOTIFY_CONTACTS_AVAILABLE");
        MessageUtils.registerReceiverWithFilter(getContext(), receiver, filter);

        // Restores the folder before onCreateView, which reads listMode to mark that folder read
        // and to query it.
        if (savedInstanceState != null) {
            listMode = savedInstanceState.getInt("ConversationListFragment:SavedListMode", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key that onCreate reads back.
        outState.putInt("ConversationListFragment:SavedListMode", listMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // undoBar exists only after onCreateView, so this expects the view to have been created.
        undoBar.dismiss();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        MessageUtils.unregisterReceiver(getContext(), receiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conversations, container, false);
        listView = (SwipeListView) v.findViewById(R.id.listView);
        // ConversationAdapter is wrapped so that rows animate in and out. The swipe callbacks both
        // take this fragment so they can read the current listMode and batch state.
        adapter = new ConversationAdapter();
        AnimatedListAdapter animatedAdapter = new AnimatedListAdapter<>(listView, adapter);
        animatedAdapter.insertAnimation = R.anim.appear;
        animatedAdapter.removeAnimation = R.anim.disappear;
        listView.setAdapter(animatedAdapter);
        listView.setOnDismissCallback(new ConversationSwipeDismissListener(this));
        listView.setShouldSwipeCallback(new ConversationShouldSwipeListener(this));
        closeable = adapter;

        final View fab = v.findViewById(R.id.menu_compose);
        // The compose button is shown or hidden from a preference on each view creation. If this
        // app is not the default SMS app, a click asks to become it with request code 20 instead
        // of composing.
        fab.setVisibility(settings.getBooleanPreference("composeFloatingButton") ? View.VISIBLE : View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConversationListActivity activity = (ConversationListActivity) getActivity();
                if (MessageUtils.isDefaultSmsApp(activity)) {
                    startActivity(ActivityLauncher.composeMessageIntent(activity));
                } else {
                    ThemedBaseActivity.requestDefaultSms(activity, 20);
                }
            }
        });

        // When a task is already running, the store check is skipped, and with it the adapter
        // reload that checkPrivateAccess would otherwise do.
        if (!ActivityTaskHelper.isTaskRunning()) {
            checkPrivateAccess();
        }

        // Marks every message in the current folder read in the background, then refreshes the
        // message notification so it matches.
        MessageRepository.execute(new MessageRepository.ActionTask(getActivity()) {
            @Override
            public void runInBackground(Object store) {
                ((MessageStore) store).markFolderRead(listMode);
                new MessageNotifier(context).showMessageNotification();
            }
        });

        undoBar = new UndoBar(v.findViewById(R.id.undobar_bottom));
        undoBar.setAnimations(R.anim.slide_in_appear_up, R.anim.slide_out_disappear_down);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one onItemClick2 uses to open a conversation; result code 3 only
        // redraws rows and does not reload the list.
        if (requestCode == 1 && resultCode == 3) {
            adapter.notifyChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    final boolean isBatchModeActive() {
        return actionCallback != null;
    }

    /**
     * Ending the mode calls onDestroyActionMode, which clears the selection and actionCallback.
     */
    public final void finishBatchMode() {
        if (actionCallback != null)
            actionCallback.actionMode.finish();
    }

    final void updateBatchTitle() {
        if (isBatchModeActive()) {
            // The title counts selections, for example "3 items selected" when three conversations
            // are marked; it does nothing outside batch mode.
            final int count = selectedConversations.size();
            actionCallback.actionMode.setTitle(getResources().getQuantityString(R.plurals.items_selected, count, count));
        }
    }

    /**
     * Checks in the background whether the message store is initialized, posting TRUE when it is
     * not. On TRUE, with the fragment still attached, InitTask runs on the activity. In every
     * other case the adapter reloads, including TRUE with the fragment detached.
     */
    public final void checkPrivateAccess() {
        MessageRepository.execute(new MessageRepository.ResultTask(getActivity()) {
            @Override
            public void runInBackground(Object store) {
                postResult(((MessageStore) store).isInitialized() ? Boolean.FALSE : Boolean.TRUE);
            }

            @Override
            public void onResult(Object result) {
                if (result == Boolean.TRUE && ConversationListFragment.this.isAdded()) {
                    ((BaseActivity) ConversationListFragment.this.getActivity()).taskHelper.execute(new InitTask());
                } else {
                    adapter.reload();
                }
            }
        });
    }

    /**
     * Builds and handles the batch action menu, using the current contents of
     * selectedConversations for every call.
     */
    final class BatchActionModeCallback implements ActionMode.Callback {

        ActionMode actionMode;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Kept so that finishBatchMode and updateBatchTitle can reach the live mode.
            this.actionMode = mode;
            mode.getMenuInflater().inflate(R.menu.menu_conversation_batch, menu);
            // actionCallback is already set before the mode starts, so this title update runs
            // rather than being skipped.
            updateBatchTitle();
            ((BaseActivity) getActivity()).getHelper().setStatusBarColor2(Color.DKGRAY);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Enable rules for the menu: call and view need exactly one selection, and the move,
            // block and delete items need at least one. For example, with two selected, call and
            // view are disabled and the rest are enabled.
            Conversation[] conversations = selectedConversations.asList().toTypedArray(Conversation.class);
            Conversation first = conversations.length == 0 ? null : conversations[0];
            menu.findItem(R.id.menu_call).setEnabled(conversations.length == 1);
            MenuItem viewItem = menu.findItem(R.id.menu_view);
            viewItem.setEnabled(conversations.length == 1);
            // The length check comes first, so first is never dereferenced when nothing is
            // selected.
            viewItem.setTitle(conversations.length == 0 || first.contact.isSaved() ? R.string.action_contact_view : R.string.action_contact_add);
            MenuItem toPrivateItem = menu.findItem(R.id.menu_toPrivate);
            toPrivateItem.setEnabled(conversations.length != 0);
            // In the private folder this item moves conversations back to the inbox; elsewhere it
            // moves them to private. The icon follows the same choice.
            toPrivateItem.setTitle(listMode == 1 ? R.string.action_move_to_inbox : R.string.action_move_to_private);
            toPrivateItem.setIcon(ThemeAttrs.getAttrResourceId(getActivity(), listMode == 1 ? R.attr.ic_menu_device_access_not_secure : R.attr.ic_menu_device_access_secure));
            MenuItem toArchiveItem = menu.findItem(R.id.menu_toArchive);
            toArchiveItem.setEnabled(conversations.length != 0);
            toArchiveItem.setTitle(listMode == 2 ? R.string.action_move_to_inbox : R.string.action_move_to_archive);
            MenuItem blockItem = menu.findItem(R.id.menu_block);
            blockItem.setEnabled(conversations.length != 0);
            // The block title reflects only the first selection's contact, even if later ones
            // differ.
            if (first != null)
                blockItem.setTitle(first.contact.blocked ?
                        R.string.action_contact_unblock : R.string.action_contact_block);
            menu.findItem(R.id.menu_delete).setEnabled(conversations.length != 0);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int itemId = item.getItemId();
            Conversation[] conversations = selectedConversations.asList().toTypedArray(Conversation.class);
            // Select-all is handled before the empty check, so it works even with nothing selected
            // yet.
            if (itemId == R.id.menu_mark_all) {
                selectedConversations.addAll(adapter.getItems());
                adapter.notifyChanged();
                updateBatchTitle();
                return true;
            }
            // Every other item needs a selection; the first selected conversation supplies the
            // contact for the single-item actions.
            if (conversations.length == 0)
                return false;
            Conversation conversation = conversations[0];
            Contact contact = conversation.contact;
            if (itemId == R.id.menu_block) {
                // The block state to apply is the opposite of the first contact's. The mode
                // finishes before the redraw, so selection highlights are already cleared.
                new BlockConversationTask(ConversationListFragment.this, conversations, !contact.blocked).execute();
                mode.finish();
                adapter.notifyChanged();
            } else if (itemId == R.id.menu_view) {
                // A saved contact opens in the contacts app by its id. An unsaved one opens an
                // insert-or-edit screen prefilled with the phone address, with request code 2.
                if (contact.isSaved()) {
                    FragmentActivity activity = getActivity();
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + contact.id));
                    IntentUtils.startActivitySafely(activity, intent);
                } else {
                    Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
                    intent.setType("vnd.android.cursor.item/contact");
                    intent.putExtra("phone", contact.address);
                    IntentUtils.startActivityForResultSafely(getActivity(), intent, 2);
                }
                mode.finish();
                return true;
            } else if (itemId == R.id.menu_call) {
                IntentUtils.startActivitySafely(getActivity(), IntentUtils.dialIntent(conversation.address));
                mode.finish();
                return true;
            } else if (itemId == R.id.menu_toPrivate) {
                // Moving toggles between the current folder and private: from private (1) the
                // target is inbox (0), and from any other folder it is 1.
                moveConversations(listMode, listMode == 1 ?
                        0 : 1, conversations);
                mode.finish();
            } else if (itemId == R.id.menu_toArchive) {
                // This works the same way for the archive: from 2 the target is 0, and from any
                // other folder it is 2.
                moveConversations(listMode, listMode == 2 ?
                        0 : 2, conversations);
                mode.finish();
            }
            if (itemId == R.id.menu_delete) {
                ConversationListFragment.this.deleteConversations(conversations);
                mode.finish();
            } else return false;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so isBatchModeActive is false from here on. The selection is copied
            // before clearing so that exactly those rows can be redrawn as unselected.
            actionCallback = null;
            Conversation[] selection = selectedConversations.asList().toTypedArray(Conversation.class);
            selectedConversations.clear();
            if (adapter != null)
                for (Conversation c : selection)
                    adapter.notifySelectionChanged(c.index);
            ((BaseActivity) getActivity()).getHelper().restoreStatusBarColor();
        }
    }

    /**
     * Does nothing for an empty array. One conversation is named by its contact title, and several
     * by their count. When the keepAndroidMessagesUpdated preference is on, the dialog's only
     * confirm choice deletes with deleteLocked true. Otherwise it offers the delete_locked choice
     * (true) and the delete_unlocked choice (false).
     */
    final void deleteConversations(final Conversation... conversations) {
        if (conversations.length > 0) {
            final String promptString;
            if (conversations.length == 1) {
                promptString = getString(R.string.ask_delete_conversation, conversations[0].contact.title);
            } else {
                promptString = getString(R.string.ask_delete_conversations, conversations.length);
            }
            final boolean keepLocked = settings.getBooleanPreference("keepAndroidMessagesUpdated");
            final StyledDialogBuilder dialog = StyledDialogBuilder.questionDialog(getActivity()).setMessage(promptString);
            if (keepLocked) {
                dialog.setPositiveListener(shown -> executeDelete((ConversationListActivity) shown.getActivity(), true, conversations));
            } else {
                dialog.setPositiveRes(R.string.delete_locked)
                        .setPositiveListener(shown -> executeDelete((ConversationListActivity) shown.getActivity(), true, conversations))
                        .setNeutralRes(R.string.delete_unlocked)
                        .setNeutralListener(shown -> executeDelete((ConversationListActivity) shown.getActivity(), false, conversations));
            }
            dialog.show2();
        }
    }

    public final void refreshList() {
        if (adapter != null)
            adapter.reload();
    }

    /**
     * Sends a local retry-send broadcast limited to this package before running the delete task on
     * the activity's task helper.
     */
    private static void executeDelete(ConversationListActivity activity, boolean deleteLocked, Conversation... conversations) {
        Intent intent = new Intent("com.valnelin.sms.ACTION_RETRY_SEND_MESSAGES");
        intent.setPackage(activity.getPackageName());
        MessageUtils.sendLocalBroadcast(activity, intent);
        activity.taskHelper.execute(new MessageUpdateTask(deleteLocked, conversations));
    }

    /**
     * Adds selection, folder-aware swipe labels, load handling and clicks to the conversation list
     * adapter, all backed by the fragment's state.
     */
    final class ConversationAdapter extends ConversationListAdapter {

        private boolean emptyViewSet;

        ConversationAdapter() {
            super(ConversationListFragment.this.getActivity());
        }

        @Override
        public boolean isSelected(int position) {
            return selectedConversations.contains(getConversation(position));
        }

        @Override
        public void bindConversation(ConversationViewHolder holder, Conversation c, int position) {
            super.bindConversation(holder, c, position);
            // The text behind a swiped row names where the swipe will send it: archive from the
            // inbox, and inbox from private or archive, matching the swipe dismiss listener.
            holder.backView.setText(
                    listMode == 0 ?
                            R.string.dismiss_archive : R.string.dismiss_inbox);
        }

        @Override
        protected IndexedSource<Conversation> queryItems() {
            // Runs on the calling thread, holding the repository only for the query; release is in
            // finally so a failing query does not leave it held. The swipe listener also calls
            // this directly.
            final MessageRepository repository = MessageRepository.ensureLockState();
            final MessageStore messageStore = repository.acquire();
            try {
                return messageStore.listConversations(listMode);
            } finally {
                repository.release();
            }
        }

        @Override
        protected void onLoaded() {
            super.onLoaded();
            // This flag is read by onToggleSelection and onItemClick2 to ignore input on an empty
            // list.
            listEmpty = getItems().size() == 0;
            if (ConversationListFragment.this.isAdded()) {
                final ConversationListActivity activity = ((ConversationListActivity) ConversationListFragment.this.getActivity());
                if (activity.resumed)
                    activity.clearPreferenceReceiver();
                // The empty view is attached only once, after a load has finished while the
                // fragment is attached.
                if (!emptyViewSet) {
                    listView.setEmptyView(ConversationListFragment.this.getView().findViewById(R.id.emptyView));
                    emptyViewSet = true;
                }
            }
        }

        @Override
        public void onToggleSelection(ConversationViewHolder holder) {
            // The toggle happens before batch mode starts, so onCreateActionMode sees a count of
            // 1. In batch mode, removing the last selection ends the mode, and any other change
            // updates the title. Outside batch mode, a toggle starts it unless the list is empty.
            final int position = holder.getPosition();
            Conversation conversation = getConversation(position);
            selectedConversations.toggle(conversation);
            if (isBatchModeActive()) {
                if (selectedConversations.map.isEmpty()) finishBatchMode();
                else updateBatchTitle();
            } else if (actionCallback == null && !listEmpty) {
                actionCallback = new BatchActionModeCallback();
                ((BaseActivity) ConversationListFragment.this.getActivity()).startSupportActionMode(actionCallback);
            }
            notifySelectionChanged(position);
        }

        @Override
        protected void onItemClick2(View v, int position) {
            // Opens the conversation by rowId with request code 1, which onActivityResult checks.
            // Below Lollipop, the screen scales up from the clicked row's bounds.
            Activity activity = ConversationListFragment.this.getActivity();
            if (!listEmpty) {
                Intent intent = ActivityLauncher.conversationIntent(activity, getConversation(position).rowId);
                if (PlatformCompat.atLeastLollipop) {
                    activity.startActivityForResult(intent, 1);
                } else {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
                            0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivityForResult(activity, intent,
                            1, options.toBundle());
                }
            }
        }

    }

    /**
     * Every move, whether from the batch menu or from undo, goes through MoveToPrivateTask. The
     * arguments are reordered there, from (originalFolder, newFolder) to (newFolder,
     * originalFolder).
     */
    protected final void moveConversations(int originalFolder, int newFolder, Conversation... conversations) {
        MessageRepository.execute(new MoveToPrivateTask(this, getActivity(), newFolder, conversations, originalFolder));
    }

    /**
     * Reacts to app broadcasts: message events reload the list, and font or contact changes only
     * redraw rows.
     */
    final class ConversationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valnelin.sms.ACTION_BROADCAST_EVENT".equals(intent.getAction())) {
                final int broadcastEvent = intent.getIntExtra("com.valnelin.sms.EXTRA_BROADCAST_TYPE", 0);
                // Bit 0x20 always reloads. Any of the low five bits reloads only when a nonzero
                // conversation id comes with it. For example, type 0x21 reloads through the first
                // branch, while type 0x01 with id 0 is ignored.
                if ((broadcastEvent & 0x20) != 0) {
                    refreshList();
                } else if ((broadcastEvent & 0x1f) != 0) {
                    final long eventConversationId = intent.getLongExtra("com.valnelin.sms.EXTRA_CONVERSATION_ID", 0L);
                    if (eventConversationId != 0L) {
                        refreshList();
                    }
                }
            } else if ("com.valnelin.sms.ACTION_FONT_SCANNER_FONTS_LIST_CHANGED".equals(intent.getAction())) {
                if (adapter != null)
                    adapter.notifyChanged();
            } else if ("com.valnelin.sms.NOTIFY_CONTACTS_AVAILABLE".equals(intent.getAction())) {
                adapter.notifyChanged();
            }
        }

    }

}
