package com.valnelin.sms.activity.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.ArrayAdapter;

import com.valnelin.sms.R;
import com.valnelin.sms.activity.core.fragment.MessageListFragment;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.Conversation;
import com.valnelin.sms.data.MessageRepository;

import java.util.regex.Pattern;

/**
 * The thread screen: one conversation in MessageListFragment. A contact with several numbers gets
 * them as the action bar's list, and the one picked is where replies go. A new intent while open
 * switches the thread.
 */
public final class MessageListActivity extends LicensedActivity {

    public RecipientAdapter recipientAdapter;

    MessageListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        showConversation(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showConversation(intent);
    }

    /**
     * The fragment gets its thread before its views are made, and its search highlight after its
     * onCreate, which clears it.
     */
    void showConversation(Intent intent) {
        final long conversationId = intent.getLongExtra("com.valnelin.sms.EXTRA_CONVERSATION_ID", -1L);
        final Conversation conversation;
        final MessageRepository repository = MessageRepository.ensureLockState();
        try {
            conversation = repository.acquire().getConversation(conversationId);
        } finally {
            repository.release();
        }
        if (conversation == null) {
            finish();
            return;
        }
        final Contact contact = ContactLookup.getInstance().lookupByNumber(conversation.address);
        setTitle(contact.title);

        fragment = new MessageListFragment();
        fragment.conversationId = conversationId;
        fragment.address = conversation.address;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_root, fragment, "FragmentMessages")
                .commitNow();

        final String query = intent.getStringExtra("com.valnelin.sms.EXTRA_MESSAGE_QUERY");
        if (query != null) {
            fragment.highlight = new MessageListFragment.Highlight();
            fragment.highlight.pattern = Pattern.compile(query, Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
            fragment.highlight.messageId = intent.getLongExtra("com.valnelin.sms.EXTRA_MESSAGE_ID", 0L);
        }

        final ActionBar actionBar = getSupportActionBar();
        recipientAdapter = null;
        if (contact.getAddressCount() > 1 && actionBar != null) {
            recipientAdapter = new RecipientAdapter(actionBar.getThemedContext(),
                    contact.getAddresses().toTypedArray(String.class));
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(recipientAdapter, (position, id) -> {
                fragment.address = recipientAdapter.addresses[position];
                return true;
            });
        } else if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A reply typed in the popup arrives as the body extra, and goes into the editor once.
        final String body = getIntent().getStringExtra("com.valnelin.sms.EXTRA_MESSAGE_BODY");
        if (body != null && fragment != null) {
            getIntent().removeExtra("com.valnelin.sms.EXTRA_MESSAGE_BODY");
            fragment.setMessageText(body);
        }
        if (fragment != null) {
            fragment.markConversationRead();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The list behind it shows the thread's unread count, so it refreshes on return.
     */
    public void onConversationRead() {
        setResult(3);
    }

    /**
     * The numbers of the thread's contact, for the action bar's list.
     */
    public static final class RecipientAdapter extends ArrayAdapter<String> {

        public final String[] addresses;

        RecipientAdapter(Context context, String[] addresses) {
            super(context, android.R.layout.simple_spinner_dropdown_item, addresses);
            this.addresses = addresses;
        }
    }
}
