/*
 * Lets the user pick one contact and returns the choice to the caller. A ContactCacheLoader
 * subclass queries contacts in the background; when the cursor arrives it is wrapped in a
 * ContactCursorAdapter, which also runs filter queries through the loader. Tapping a row with a
 * positive id returns RESULT_OK with that id in the launching intent and closes the activity.
 * Leaving any other way keeps the result set to RESULT_CANCELED.
 */
package com.valnelin.sms.activity.prefs;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;

import com.valnelin.sms.R;
import com.valnelin.sms.activity.core.ThemedBaseActivity;
import com.valnelin.sms.activity.message.ContactCursorAdapter;
import com.valnelin.sms.util.ContactCacheLoader;
import com.valnelin.views.list.SmartListView;

public final class SelectContactActivity extends ThemedBaseActivity {
	
	ContactCursorAdapter adapter;
	SmartListView listView;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting the cancelled result first means a back or up exit before any pick reports no
		// contact.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_contact_list);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		listView = (SmartListView) findViewById(R.id.listView);
		// The progress view acts as the empty view, so it shows until the loaded cursor is
		// attached.
		listView.setEmptyView(findViewById(R.id.progress));
		new ContactListLoader().execute2(new Object[0]);
	}
	
	@Override
	protected final void initBeforeCreate() {
		super.initBeforeCreate();
	}
	
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if ( adapter != null ) {
			adapter.close();
		}
	}
	
	final class ContactListLoader extends ContactCacheLoader {

		ContactListLoader() {
			super(SelectContactActivity.this);
		}
		
		@Override
		public final Cursor queryContactsInDatabase(SQLiteDatabase database, String selectionStr, String numberField) {
			// Ignores the caller's number field and always passes the row id column to the
			// superclass query.
			return super.queryContactsInDatabase(database, selectionStr, BaseColumns._ID);
		}
		
		@Override
		public final void onContactsLoaded(Cursor contacts) {
			super.onContactsLoaded(contacts);
			// Closing any earlier adapter before replacing it means only the current cursor stays
			// open; onDestroy closes the last one.
			if ( adapter != null ) adapter.close();
			adapter = new ContactCursorAdapter(SelectContactActivity.this, contacts) {
				@Override
				protected final Cursor queryCursor(String prefix) {
					return ContactListLoader.this.queryContacts(prefix);
				}

				@Override
				protected final void onItemClick2(View v, int position) {
					long contactId = getItemId(position);
					// Ids of zero or below are ignored, so such a tap leaves the activity open and
					// the result cancelled.
					if ( contactId > 0 ) {		
						Intent values = getIntent();
						values.putExtra("com.valnelin.sms.EXTRA_CONTACT_ID", contactId);
						setResult(RESULT_OK, values);
						finish();
					}
				}
			};
			listView.attachAdapter(adapter);
			
			// With zero contacts the empty view's children are removed, so the progress indicator
			// does not keep showing after loading ends.
			if ( contacts.getCount() == 0 ) {
				ViewGroup container = (ViewGroup) listView.getEmptyView();
				container.removeAllViews();
			}
		}
	}
}
