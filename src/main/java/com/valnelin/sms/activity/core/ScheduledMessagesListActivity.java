/*
 * Lists pending scheduled messages with a checkbox per row and lets the user add, edit or delete
 * them. Checkboxes toggle keys in selectedMessages, which controls the delete menu item and is
 * consumed by ScheduleDeleteListener. Tapping a row opens the composer in schedule mode and
 * remembers the row in editedMessage; when that returns OK, the old row is deleted. Send alarms
 * are cancelled while the list is in front and rescheduled when it pauses.
 */
package com.valnelin.sms.activity.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.lazy.IndexedSource;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.list.AnimatedListAdapter;
import com.valnelin.list.AsyncListAdapter;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageSchema;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.receiver.ScheduleSendReceiver;
import com.valnelin.sms.util.MessageUtils;

import java.util.HashSet;
import java.util.Set;

public final class ScheduledMessagesListActivity extends LockableActivity {

    ScheduleAdapter adapter;

    /**
     * Holds the keys of checked rows, shared with CheckedChangeListener and
     * ScheduleDeleteListener, and cleared after every load and delete. Membership relies on
     * MessageKey's equals and hashCode.
     */
    final Set<Message.MessageKey> selectedMessages = new HashSet<Message.MessageKey>();

    /**
     * The row last opened for editing, read only when request 16 returns OK.
     */
    Message.MessageKey editedMessage;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.scheduled_list_title);

        setContentView(R.layout.activity_schedule_list);

        final ListView listView = (ListView) findViewById(R.id.listView);

        adapter = new ScheduleAdapter();
        // The async adapter is wrapped by AnimatedListAdapter, and the ListView sees only the
        // wrapper.
        listView.setAdapter(new AnimatedListAdapter(listView, adapter));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_schedule_list, menu);

        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Delete is visible only while at least one row is checked.
        menu.findItem(R.id.menu_delete).setVisible(!selectedMessages.isEmpty());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        if (item.getItemId() == R.id.menu_add) {
            // Request code 15 leads only to a reload on OK, through the else branch of
            // onActivityResult.
            startActivityForResult(ActivityLauncher.composeMessageIntent(this), 15);

            handled = true;
        } else if (item.getItemId() == R.id.menu_delete) {
            StyledDialogBuilder.questionDialog(this)
                    .setMessage(getResources().getQuantityString(R.plurals.ask_delete_messages, selectedMessages.size(), selectedMessages.size()))
                    .setPositiveListener(new ScheduleDeleteListener(this))
                    .show2();

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 16) {
                // The edited key is copied into a final local so that the background task deletes
                // the row captured at this point.
                final Message.MessageKey key = editedMessage;

                MessageRepository.execute(new MessageRepository.ObjectTask(this) {
                    public final void runInBackground(Object input) {
                        ((MessageStore) input).deleteScheduled(key.rowId);
                        postResult(null);
                    }

                    @Override
                    public final void onResult(Object object) {
                        selectedMessages.clear();
                        adapter.reload();
                        supportInvalidateOptionsMenu();
                    }
                });
            } else {
                adapter.reload();
                supportInvalidateOptionsMenu();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void onPause() {
        // Alarms cancelled in onResume are set up again once the screen leaves the foreground.
        ScheduleSendReceiver.rescheduleSendAlarms(this);

        super.onPause();
    }

    @Override
    protected final void onResume() {
        // Cancels the send alarm while the list is shown, then reloads so the rows reflect changes
        // made elsewhere.
        ScheduleSendReceiver.cancelSendAlarm(this);

        adapter.reload();

        super.onResume();
    }

    @Override
    protected final void onDestroy() {
        if (adapter != null) adapter.close();
        adapter = null;

        super.onDestroy();
    }

    final class ScheduleAdapter extends AsyncListAdapter implements MessageSchema {

        /**
         * Lets code that holds only the adapter, such as CheckedChangeListener, reach the
         * activity's selection.
         */
        final ScheduledMessagesListActivity activity = ScheduledMessagesListActivity.this;

        @Override
        protected final BaseListAdapter.ItemHolder createViewHolder(ViewGroup parent, int viewType) {
            final View view = getLayoutInflater().inflate(R.layout.view_schedule_single, parent, false);

            return new ViewHolder(view);
        }

        @Override
        protected final void bindItem(BaseListAdapter.ItemHolder holder, Object item, int position) {
            final ViewHolder myHolder = (ViewHolder) holder;
            final Message.MessageKey message = (Message.MessageKey) item;

            final Contact c = ContactLookup.getInstance().lookupByNumber(message.address);

            myHolder.addressView.setText(c.title);
            // The listener is removed before setChecked because it toggles instead of setting;
            // otherwise restoring a recycled row's state would flip the selection.
            myHolder.checkBox.setOnCheckedChangeListener(null);
            myHolder.checkBox.setChecked(selectedMessages.contains(message));
            myHolder.checkBox.setOnCheckedChangeListener(CheckedChangeListener.create(this, myHolder));
            myHolder.snippetView.setText(message.body);
            myHolder.dateView.setText(MessageUtils.formatDateTime(ScheduledMessagesListActivity.this, message.date));
        }

        @Override
        protected final IndexedSource<Message.MessageKey> queryItems() {
            // The repository is released in finally, so it is freed even when listScheduled
            // throws.
            final MessageRepository msgRepo = MessageRepository.ensureLockState();
            try {
                return msgRepo.acquire().listScheduled();
            } finally {
                msgRepo.release();
            }
        }

        @Override
        protected final void onLoaded() {
            super.onLoaded();

            // Checks never survive a reload; the menu refresh then hides delete.
            selectedMessages.clear();
            supportInvalidateOptionsMenu();
        }

        @Override
        protected final void onItemClick2(View view, int position) {
            final Message.MessageKey message = (Message.MessageKey) getItem(position);
            editedMessage = message;

            // The action, the tel: data URI and EXTRA_TEXT match what ComposeBaseActivity reads to
            // enter scheduled mode and prefill the recipient and body. The id and date extras
            // travel along with them.
            final Intent intent = new Intent(ScheduledMessagesListActivity.this, ComposeMessageActivity.class);
            intent.setAction("com.valnelin.sms.ACTION_COMPOSE_SCHEDULE");
            intent.setData(Uri.parse("tel:" + message.address));
            intent.putExtra("com.valnelin.sms.EXTRA_MESSAGE_ID", message.rowId);
            intent.putExtra(Intent.EXTRA_TEXT, message.body);
            intent.putExtra("com.valnelin.sms.EXTRA_MESSAGE_DATE", message.date);

            // Request 16 makes onActivityResult delete the original row when the composer returns
            // OK.
            startActivityForResult(intent, 16);
        }
    }

    /**
     * Holds the four views of one row so that binding does not look them up again.
     */
    static final class ViewHolder extends BaseListAdapter.ItemHolder {

        final TextView addressView;

        final TextView dateView;

        final TextView snippetView;

        final CheckBox checkBox;

        ViewHolder(View view) {
            super(view);

            addressView = (TextView) view.findViewById(R.id.address);
            dateView = (TextView) view.findViewById(R.id.date);
            snippetView = (TextView) view.findViewById(R.id.snippet);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        }
    }
}
