/*
 * Sets up the shared message compose screen from the launching intent. The intent decides whether
 * a scheduled message is being composed, and it supplies the recipient through a tel-style data
 * URI and the body through EXTRA_TEXT. A contact loader is started, and its callback installs the
 * recipient suggestion adapter. Text changes in either field refresh the options menu. The contact
 * adapter is closed when it is replaced or when the activity is destroyed.
 */
package com.valnelin.sms.activity.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import com.valnelin.list.FilterableIndexedAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.message.ContactCursorAdapter;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.util.ContactAutoCompleteTextView;
import com.valnelin.sms.util.ContactCacheLoader;
import com.valnelin.sms.util.MessageComposer;
import com.valnelin.utils.PlatformCompat;

public abstract class ComposeBaseActivity extends LicensedActivity implements MessageComposer.ComposerHost {

    public ContactLookup contacts;

    /**
     * This is true when the intent action is the schedule-compose action, in which case the
     * recipient drop-down is not opened automatically.
     */
    boolean scheduled;

    protected MessageComposer helper2;

    protected ContactAutoCompleteTextView recipientField;

    protected EditText messageField;

    ContactCursorAdapter contactsCursorAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contacts = ContactLookup.getInstance();

        final Intent intent = getIntent();
        // The intent action is compared against the string constant, so a null action simply
        // yields false.
        scheduled = "com.valnelin.sms.ACTION_COMPOSE_SCHEDULE".equals(intent.getAction());

        final Uri data = intent.getData();
        // For a URI such as "tel:5551234" the scheme-specific part is "5551234", which is then
        // normalized. With no data URI the recipient stays empty and setupViews is told to focus
        // the recipient field.
        final String number = data == null
                ? null
                : contacts.normalizePhoneNumber(data.getSchemeSpecificPart());

        setupViews(number == null);

        // The result defaults to cancelled, so a caller that started this screen for a result sees
        // RESULT_CANCELED unless a later step sets another result.
        setResult(RESULT_CANCELED);

        // Starts the contact loader, whose onContactsLoaded callback builds the suggestion
        // adapter. It runs after setupViews because that callback uses recipientField.
        new ContactsCursorTask().execute2(new Object[0]);

        if (number != null) {
            final Contact c = contacts.lookupByNumber(number);

            // The looked-up contact is formatted into the recipient text. Focus then moves to the
            // message, since the recipient is already filled in.
            recipientField.setText(ContactAutoCompleteTextView.formatContact(c));
            messageField.requestFocus();
        }

        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            final CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            messageField.setText(text);
        }
    }

    @Override
    protected final void initBeforeCreate() {
        super.initBeforeCreate();
    }

    protected void setupViews(boolean focusRecipient) {
        setTitle(R.string.compose_title);

        // The composer owns the message EditText, so messageField is taken from it instead of from
        // the layout.
        helper2 = new MessageComposer(this, this, true, settings.getAppearance("_default"));

        recipientField = (ContactAutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        messageField = helper2.getEditText();

        final TextWatcher watcher = new TextWatcher() {

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // The options menu is rebuilt after every edit, so menu items can reflect the
                // current recipient and body.
                supportInvalidateOptionsMenu();
            }
        };
        messageField.addTextChangedListener(watcher);
        recipientField.addTextChangedListener(watcher);

        if (focusRecipient && !scheduled) {
            // Opens the suggestion list 200 ms after setup, and only when no recipient was
            // prefilled and the message is not scheduled. The isFinishing check skips this if the
            // activity is closing by then.
            recipientField.postDelayed(new Runnable() {

                @Override
                public final void run() {
                    if (!isFinishing()) {
                        try {
                            recipientField.showDropDown();
                        } catch (Exception ignored) {
                            // failing to show the drop-down is not fatal
                        }
                    }
                }
            }, 200L);
        }
    }

    @Override
    public void onBackPressed() {
        // only close if no composer popup had to be dismissed
        if (helper2 == null || !helper2.popupController.hidePopup()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the contact adapter that was built over the loader's cursor.
        if (contactsCursorAdapter != null) contactsCursorAdapter.close();
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Returns the current message text; it reads the composer's field, so call it only after
     * setupViews.
     */
    protected final String getMessageBody() {
        return messageField.getText().toString();
    }

    protected final String[] getRecipientAddresses() {
        return recipientField.getAddresses();
    }

    /**
     * Contact loader bound to this activity. Each delivered cursor replaces the recipient field's
     * suggestion adapter.
     */
    final class ContactsCursorTask extends ContactCacheLoader {

        ContactsCursorTask() {
            super(ComposeBaseActivity.this);
        }

        @Override
        public final void onContactsLoaded(Cursor cursor) {
            super.onContactsLoaded(cursor);

            final Context context;
            final ComposeBaseActivity self = ComposeBaseActivity.this;
            // Before Honeycomb the adapter gets a context wrapped in the light theme, so its rows
            // inflate with that style. Newer versions use the activity itself.
            if (PlatformCompat.atLeastHoneycomb) {
                context = self;
            } else {
                context = new ContextThemeWrapper(self, R.style.theme_light);
            }

            // Any earlier adapter is closed before being replaced, so a second delivery does not
            // leave the old one open.
            if (contactsCursorAdapter != null) contactsCursorAdapter.close();

            contactsCursorAdapter = new ContactCursorAdapter(context, cursor) {

                @Override
                public final Cursor queryCursor(String constraint) {
                    return ContactsCursorTask.this.queryContacts(constraint);
                }
            };

            recipientField.setAdapter(new FilterableIndexedAdapter<>(contactsCursorAdapter));
        }
    }
}
