/*
 * Runs a message search from the search intent and lists the hits with matches highlighted.
 * handleIntent compiles the query into a literal, case-insensitive pattern and reloads
 * SearchResultsAdapter. The adapter queries the store under the repository lock and, when loading
 * ends, sets the activity title to the hit count. The numbers menu option toggles includeNumbers
 * and reloads the same way, and tapping a hit opens its conversation with the message ID and the
 * query attached.
 */
package com.valnelin.sms.activity.core;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.lazy.IndexedSource;

import com.valnelin.AndroidUtils;
import com.valnelin.list.AnimatedListAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.activity.message.SimpleMessageAdapter;
import com.valnelin.sms.activity.message.TextHighlighter;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageSchema;
import com.valnelin.sms.data.MessageStore;

import java.util.regex.Pattern;

/**
 * Activity for presenting search results.
 */
public final class MessagesSearchActivity extends LockableActivity implements MessageSchema {

    ListView resultList;
    String query;
    /**
     * Passed to searchMessages on every load; toggled from the options menu.
     */
    boolean includeNumbers;
    /**
     * Used only for highlighting; the search itself receives the raw query string.
     */
    Pattern queryPattern;
    ContactLookup messageStore;
    SearchResultsAdapter adapter;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_search_list);
        messageStore = ContactLookup.getInstance();
        resultList = (ListView) findViewById(R.id.listView);
        adapter = new SearchResultsAdapter();
        // The animated wrapper sits between the list and the search adapter; the activity keeps
        // its own reference to the inner adapter so it can reload and close it.
        resultList.setAdapter(new AnimatedListAdapter(resultList, adapter));
        handleIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // search
        setupSearchView(menu.findItem(R.id.menu_search));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // state of options
        menu.findItem(R.id.menu_search_numbers).setChecked(includeNumbers);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_search_numbers) {
            includeNumbers = !includeNumbers;
            adapter.reload();
            item.setChecked(includeNumbers);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent();
    }

    private void handleIntent() {
        final Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // LITERAL makes characters such as '.' or '*' in the query match themselves, so any
            // typed text compiles. An intent without the search action leaves the previous query
            // and results in place.
            queryPattern = Pattern.compile(query, Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
            adapter.reload();
        }
    }

    final class SearchResultsAdapter extends SimpleMessageAdapter {

        SearchResultsAdapter() {
            super(MessagesSearchActivity.this);
        }

        @Override
        public void bindContactName(TextView view, Contact arg) {
            final Spannable titleText = new SpannableString(arg.title);

            // highlight matches
            if (arg.address.contains(MessagesSearchActivity.this.query)) {
                TextHighlighter.applyHighlight(
                        titleText, titleText.length() - arg.title.length(), titleText.length());
            } else {
                // highlight pattern in contact names
                TextHighlighter.highlightMatches(titleText, MessagesSearchActivity.this.queryPattern);
            }
            view.setText(titleText);
        }

        @Override
        public void bindSnippet(TextView view, Message arg) {
            final SpannableString bodyText = new SpannableString(arg.body);

            TextHighlighter.highlightMatches(bodyText, MessagesSearchActivity.this.queryPattern);

            view.setText(bodyText);
            // Unread hits are shown in bold, keeping the view's current typeface family.
            view.setTypeface(view.getTypeface(), arg.read ? Typeface.NORMAL : Typeface.BOLD);
        }

        @Override
        protected IndexedSource<Message> queryItems() {
            // The store is used only while the lock is held; the finally block releases the lock
            // even when the search throws.
            MessageRepository lock = MessageRepository.ensureLockState();
            try {
                MessageStore store = lock.acquire();
                return store.searchMessages(MessagesSearchActivity.this.query,
                        MessagesSearchActivity.this.includeNumbers);
            } finally {
                lock.release();
            }
        }

        @Override
        protected void onLoaded() {
            final Resources resources = MessagesSearchActivity.this.getResources();
            // Both the plural choice and the inserted number come from the loaded item count.
            MessagesSearchActivity.this.setTitle(
                    resources.getQuantityString(R.plurals.search_count, getItemCount(), getItemCount()));
        }

        @Override
        protected void onItemClick2(View v, int position) {
            // The item is read back through the activity's adapter field, which refers to this
            // same adapter.
            Message message = (Message) MessagesSearchActivity.this.adapter.getItem(position);
            // The conversation opens with a scale-up animation from the tapped view, carrying the
            // message's row ID and the query as extras.
            AndroidUtils.startActivityWithScaleUp(MessagesSearchActivity.this, v,
                    ActivityLauncher.conversationIntent(MessagesSearchActivity.this, message.conversationId)
                            .putExtra("com.valnelin.sms.EXTRA_MESSAGE_ID", message.rowId)
                            .putExtra("com.valnelin.sms.EXTRA_MESSAGE_QUERY", MessagesSearchActivity.this.query));
        }
    }

}
