/*
 * Preference screen for the look of the conversation list, with a live preview. onCreate binds the
 * screen to the "_default" appearance and fills the preview with three fixed demo conversations
 * through ConversationListAdapter. It then calls onDefaultsApplied, which binds font, color and
 * checkbox controls to their preference keys. The adapter is assigned before onDefaultsApplied
 * runs, and onSettingChanged dereferences it to redraw the preview.
 */
package com.valnelin.sms.activity.prefs;

import android.os.Bundle;
import android.widget.ListView;

import app.lazy.MutableList;

import com.valnelin.sms.R;
import com.valnelin.sms.activity.message.ConversationListAdapter;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.Conversation;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class ConfigureConversationListPreferenceActivity extends BasePreferencesActivity {

    private ConversationListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_configure_conversationlist);
        // Runs before setContentView and before any control is bound, so every control in
        // onDefaultsApplied edits the appearance stored under "_default".
        setPreferences(settings.getAppearance("_default"));
        setContentView(R.layout.activity_configure_conversation);

        // Demo
        final ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new ConversationListAdapter(this);

        // First demo row: a plain sent conversation dated now, state 0, with no unread messages.
        final Conversation sent = new Conversation(1L);
        sent.contact = new Contact("John");
        sent.state = 0;
        sent.date = System.currentTimeMillis();
        sent.messageCount = 10;
        sent.snippet = "This has been sent";
        sent.unreadCount = 0;

        // The other demo entries are dated in the previous month
        final GregorianCalendar calendar = new GregorianCalendar();
        // roll with false steps only the month field back by one and leaves the year as it is; in
        // March, for example, month becomes February while year stays the same.
        calendar.roll(Calendar.MONTH, false);
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);

        final Conversation unread = new Conversation(2L);
        unread.contact = new Contact("Jack");
        unread.state = 0;
        // lastFailed makes this row show the failed-send look in the preview, next to its 2 unread
        // messages.
        unread.lastFailed = true;
        unread.date = new GregorianCalendar(year, month, 20).getTimeInMillis();
        unread.messageCount = 23;
        unread.snippet = "Hello, this is an unread message";
        unread.unreadCount = 2;

        final Conversation draft = new Conversation(3L);
        draft.contact = new Contact("Jennifer");
        draft.date = new GregorianCalendar(year, month, 1).getTimeInMillis();
        // State 1 sets this row apart from the other two, which use state 0, so the preview also
        // shows a draft.
        draft.state = 1;
        draft.messageCount = 1;
        draft.snippet = "And this is a draft :-P";
        draft.unreadCount = 0;

        // Order of the array is the order of the preview rows: sent, unread, draft.
        adapter.setItems(new MutableList<Conversation>(new Conversation[]{sent, unread, draft}));
        listView.setAdapter(adapter.createAdapter());
        // Demo [END]

        onDefaultsApplied();
    }

    @Override
    protected String getBackupFileName() {
        // Name of the file that settings from this screen are backed up to.
        return "conversation_ui.xml";
    }

    @Override
    protected void onDefaultsApplied() {
        // Sender and snippet fonts pass null for the style key, so only the date font gets a style
        // setting.
        setupFontPicker(R.id.senderFont, "conversation_senderTextFamily", null, "conversation_senderTextSize",
                R.string.pref_ui_sender_font);
        // The color shares the sender font's row id; 0xFFFFFFFF is opaque white in ARGB, the
        // default color.
        setupColorRow(R.id.senderFont, "conversation_senderTextColor", 0xFFFFFFFF, true);
        setupFontPicker(R.id.snippetFont, "conversation_snippetTextFamily", null, "conversation_snippetTextSize",
                R.string.pref_ui_snippet_font);
        setupColorRow(R.id.snippetFont, "conversation_snippetTextColor", 0xFFFFFFFF, true);
        setupFontPicker(R.id.dateTextFont, "conversation_dateTextFamily", "conversation_dateTextStyle",
                "conversation_dateTextSize", R.string.pref_ui_date_font);
        setupColorRow(R.id.dateTextFont, "conversation_dateTextColor", 0xFFFFFFFF, true);
        // Unlike the text colors, the background row passes a string resource and false instead of
        // a color default and true.
        setupColorRow(R.id.background, "conversation_backgroundColor", R.string.pref_ui_background, false);
        setupCheckBox(R.id.showUnread, "conversation_showUnread", R.string.pref_ui_unread);
        setupCheckBox(R.id.showTotal, "conversation_showTotal", R.string.pref_ui_total);
        setupCheckBox(R.id.showArrows, "conversation_showArrows", R.string.pref_ui_arrows);
    }

    @Override
    public void onSettingChanged() {
        // Redraws the demo rows so each changed setting is visible at once.
        adapter.reloadColors(true);
    }

    @Override
    protected void resetToDefaults() {
        super.resetToDefaults();
        // Reports result code 2 to the caller after the base class has reset the settings.
        setResult(2);
    }

}
