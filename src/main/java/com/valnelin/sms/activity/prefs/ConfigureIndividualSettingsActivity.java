/*
 * Three-tab screen in which each tab lists the contacts that have their own settings of one kind:
 * notifications, appearance or signature. Each tab is a ContactListFragment subclass whose
 * ContactSelector supplies the contacts and says how to add, open and remove one. The fragment
 * copies the selector's contacts into a list shown in a recycler view. Checked rows are kept in
 * selectedContacts, and these decide whether the delete action is visible. Adding goes through
 * SelectContactActivity with request code 14. The returned id is resolved through the
 * ContactLookup cache and passed to the selector, which appends the contact and opens its editor.
 */
package com.valnelin.sms.activity.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.Lists;
import app.lazy.IndexedSource;
import app.lazy.MutableList;

import com.valnelin.app.BaseActivity;
import com.valnelin.app.BaseFragment;
import com.valnelin.app.SlidingTabActivity;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.list.AsyncListAdapter;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.list.BaseListAdapter.ItemHolder;
import com.valnelin.sms.FeatureFlags;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.util.ContactPhotoLoader;
import com.valnelin.views.list.SmartRecyclerView;

import java.util.HashSet;
import java.util.Set;

public final class ConfigureIndividualSettingsActivity extends SlidingTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before any view is inflated, so it comes ahead of super.onCreate.
        setTheme(AppPreferences.getInstance().getActivityTheme());
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_individual);
    }

    @Override
    protected void initAfterCreate() {
        super.initAfterCreate();
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    protected int getPageCount() {
        // Must match the cases 0 to 2 in getPageTitle2 and createFragment; any other position gets
        // a null title and fragment.
        return 3;
    }

    @Override
    protected CharSequence getPageTitle2(int position) {
        switch (position) {
            case 0:
                return getString(R.string.pref_individual_notifications);
            case 1:
                return getString(R.string.pref_individual_appearances);
            case 2:
                return getString(R.string.pref_individual_signatures);
        }
        return null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_configure_individual;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The custom exit animation is used only when the legacyNotifications flag is set;
            // otherwise the default transition plays.
            if (FeatureFlags.legacyNotifications)
                overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new ContactListFragment.NotificationsFragment();
            case 1:
                return new ContactListFragment.AppearancesFragment();
            case 2:
                return new ContactListFragment.SignaturesFragment();
        }
        return null;
    }

    public abstract static class ContactListFragment extends BaseFragment {

        /**
         * Set in onAttach; the selectors below read their contact maps from it.
         */
        AppPreferences settings;
        /**
         * The selector's contacts are copied here in onCreateView; the adapter and the selectors
         * read and edit this list, not the settings maps.
         */
        MutableList<Contact> contacts;
        BaseListAdapter<ContactViewHolder> adapter;
        /**
         * Made per fragment by createSelector in onCreateView.
         */
        ContactSelector selector;
        SmartRecyclerView recyclerView;
        /**
         * Checked rows, kept apart from contacts. Lookups rely on Contact equals and
         * hashCode.
         */
        final Set<Contact> selectedContacts = new HashSet<>();

        // Fragment //
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            settings = AppPreferences.getInstance();
            // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
            // called.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_individual, menu);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);
            // Delete is shown only while at least one row is checked. The checkbox listener and
            // onCreateView re-run this by invalidating the options menu.
            menu.findItem(R.id.menu_delete).setVisible(!selectedContacts.isEmpty());
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            final int itemId = item.getItemId();
            if (itemId == R.id.menu_add) {
                // Request code 14 is the one onActivityResult handles.
                startActivityForResult(new Intent(getActivity(), SelectContactActivity.class), 14);
                return true;
            } else if (itemId == R.id.menu_delete) {
                // Removal happens only once the user confirms the discard question.
                StyledDialogBuilder.questionDialog(getActivity())
                        .setMessageRes(R.string.ask_discard_configurations)
                        .setPositiveListener(new DeleteConfirmListener(this))
                        .show2();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View v = inflater.inflate(R.layout.fragment_individual_settings_list, container, false);
            this.recyclerView = (SmartRecyclerView) v.findViewById(R.id.recyclerView);
            recyclerView.setEmptyView(v.findViewById(R.id.emptyView));
            // The selector must exist before the copy below, because it is the source of the
            // contacts.
            this.selector = createSelector();
            this.contacts = new MutableList<Contact>();
            Lists.copyInto(contacts, selector.getContacts());
            adapter = new AsyncListAdapter() {

                @Override
                protected ItemHolder createViewHolder(ViewGroup parent, int type) {
                    final View v = getActivity().getLayoutInflater().inflate(R.layout.view_contact_single,
                            parent, false);
                    final ContactViewHolder holder = new ContactViewHolder(v);
                    // Every row in this list shows a checkbox for selecting it for deletion.
                    holder.checkBox.setVisibility(View.VISIBLE);
                    return holder;
                }

                @Override
                protected void bindItem(ItemHolder h, Object o, int position) {
                    final ContactViewHolder holder = (ContactViewHolder) h;
                    final Contact contact = (Contact) o;
                    ContactPhotoLoader.getInstance().display(holder.icon, contact);
                    // Detach the listener of a recycled holder so restoring the check state toggles nothing
                    holder.checkBox.setOnCheckedChangeListener(null);
                    // Check state is restored from selectedContacts, so it survives holder
                    // recycling and rebinding.
                    holder.checkBox.setChecked(selectedContacts.contains(contact));
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Reads the holder's position when the click happens, not the bound
                            // position, so a row that has shifted after an insert still maps to
                            // the right contact.
                            int adapterPosition = holder.getPosition();
                            final Contact clicked = contacts.get(adapterPosition);
                            // Toggling membership keeps the set in step with the checkbox;
                            // membership uses Contact equals and hashCode.
                            if (selectedContacts.contains(clicked))
                                selectedContacts.remove(clicked);
                            else
                                selectedContacts.add(clicked);
                            ((BaseActivity) getActivity()).supportInvalidateOptionsMenu();
                        }
                    });
                    holder.title.setText(contact.title);
                    // Address is shown only for saved contacts; null clears any text left by a
                    // recycled holder.
                    holder.subtitle.setText(contact.isSaved() ? contact.address : null);
                }

                @Override
                public IndexedSource<Contact> getItems() {
                    return contacts;
                }

                @Override
                protected void onItemClick2(View view, int position) {
                    // What opening does depends on the tab: it starts a preference screen, a
                    // notification screen, or the signature dialog.
                    selector.openContact((Contact) getItem(position));
                }
            };
            recyclerView.setSmartAdapter(adapter);
            ((BaseActivity) getActivity()).supportInvalidateOptionsMenu();
            return v;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case 14:
                    if (resultCode == Activity.RESULT_OK) {
                        // Resolve the picked contact
                        final long contactId = data.getLongExtra("com.valnelin.sms.EXTRA_CONTACT_ID", -1L);
                        if (contactId > 0) {
                            final ContactLookup.ContactCache cache = ContactLookup.getInstance().cache;
                            Contact contact;
                            if (contactId < 0) {
                                contact = null;
                            } else {
                                // Cache keys are Long ids; on a miss the contact is loaded by id
                                // and, if found, stored in the cache for later lookups.
                                contact = cache.byId.get(Long.valueOf(contactId));
                                if (contact == null) {
                                    // Not cached yet: load it and remember it
                                    contact = cache.findById(contactId);
                                    if (contact != null) {
                                        cache.addToCache(contact);
                                    }
                                }
                            }

                            // Select (add) contact
                            if (contact != null && !selector.isSelected(contact)) {
                                selector.select(contact);
                                // The selectors add the contact with contacts.add, so the notified
                                // position is the last index, size minus one.
                                adapter.notifyItemAdded(contacts.size() - 1);
                            }
                        }
                    }
                    break;
            }
        }
        // Fragment [END] //

        public static void editSignature(Context context, final Contact conversation) {
            // Dialog with a text field prefilled with the contact's current signature. OK saves
            // the field's text as the new signature and Cancel only closes the dialog. It is
            // static, so it can be called with any context.
            final AppPreferences settings = AppPreferences.getInstance();
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setMessage(context.getString(R.string.pref_personal_signature));

            // Set an EditText view to get user input
            final EditText input = new EditText(context);
            input.setText(settings.getSignature(conversation));
            alert.setView(input);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    settings.setSignature(conversation, input.getText().toString());
                }
            });

            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            alert.show();
        }

        /**
         * Called in onCreateView, before the contact list is filled from the selector it returns.
         */
        protected abstract ContactSelector createSelector();

        /**
         * Inner, non-static class, so select and deselect edit this fragment's contacts list.
         * Subclasses add their side effects around the super calls.
         */
        abstract class BaseContactSelector implements ContactSelector {

            @Override
            public final boolean isSelected(Contact conversation) {
                // Membership test relies on Contact equals, like selectedContacts.
                return contacts.contains(conversation);
            }

            @Override
            public void select(Contact conversation) {
                contacts.add(conversation);
            }

            @Override
            public void deselect(Contact conversation) {
                contacts.remove(conversation);
            }

        }

        /**
         * Appearances tab: lists contacts that have their own appearance. Adding or opening a
         * contact starts its preference screen, and removing it deletes its "Appearances"
         * preference by address.
         */
        public static final class AppearancesFragment extends ContactListFragment {

            @Override
            protected ContactSelector createSelector() {
                return new BaseContactSelector() {

                    @Override
                    public void openContact(Contact conversation) {
                        startActivity(ActivityLauncher.contactPreferenceIntent(getActivity(), conversation));
                    }

                    @Override
                    public Iterable<Contact> getContacts() {
                        return settings.getContactAppearances().keySet();
                    }

                    @Override
                    public void select(Contact conversation) {
                        // Appends first, so the row exists before the editor opens;
                        // onActivityResult then notifies the last position.
                        super.select(conversation);
                        startActivity(ActivityLauncher.contactPreferenceIntent(getActivity(), conversation));
                    }

                    @Override
                    public void deselect(Contact conversation) {
                        // The stored preference is deleted by address before the contact leaves
                        // the list.
                        settings.deleteKindPref("Appearances", conversation.address);
                        super.deselect(conversation);
                    }
                };
            }

        }

        /**
         * Notifications tab: lists contacts that have their own notification settings. Adding or
         * opening a contact starts its notification screen, and removing it deletes its
         * "Notifications" preference by address.
         */
        public static final class NotificationsFragment extends ContactListFragment {

            @Override
            protected ContactSelector createSelector() {
                return new BaseContactSelector() {
                    @Override
                    public Iterable<Contact> getContacts() {
                        return settings.getContactNotifications().keySet();
                    }

                    @Override
                    public void select(Contact conversation) {
                        super.select(conversation);
                        startActivity(ActivityLauncher.notificationIntent(getActivity(), conversation));
                    }

                    @Override
                    public void openContact(Contact conversation) {
                        startActivity(ActivityLauncher.notificationIntent(getActivity(), conversation));
                    }

                    @Override
                    public void deselect(Contact conversation) {
                        settings.deleteKindPref("Notifications", conversation.address);
                        super.deselect(conversation);
                    }
                };
            }

        }

        /**
         * Signatures tab: lists contacts that have a personal signature. Adding or opening a
         * contact shows the signature dialog, and removing it sets the signature to null.
         */
        public static final class SignaturesFragment extends ContactListFragment {

            @Override
            protected ContactSelector createSelector() {
                return new BaseContactSelector() {

                    @Override
                    public void openContact(Contact conversation) {
                        editSignature(getActivity(), conversation);
                    }

                    @Override
                    public Iterable<Contact> getContacts() {
                        return settings.getContactSignatures().keySet();
                    }

                    @Override
                    public void select(Contact conversation) {
                        super.select(conversation);
                        // The dialog opens right after the append, so a newly added contact can be
                        // given its signature at once.
                        editSignature(getActivity(), conversation);
                    }

                    @Override
                    public void deselect(Contact conversation) {
                        settings.setSignature(conversation, null);
                        super.deselect(conversation);
                    }
                };
            }

        }

        /**
         * Per-tab strategy. getContacts supplies the initial list. isSelected, select and deselect
         * keep the fragment's list and the stored settings in step. openContact runs when a row is
         * clicked.
         */
        interface ContactSelector {

            Iterable<Contact> getContacts();

            boolean isSelected(Contact conversation);

            void select(Contact conversation);

            void deselect(Contact conversation);

            void openContact(Contact conversation);

        }

        /**
         * Holds the views of one view_contact_single row, found by the platform ids icon,
         * checkbox, text1 and text2.
         */
        static final class ContactViewHolder extends ItemHolder {

            final ImageView icon;
            final CheckBox checkBox;
            final TextView title;
            final TextView subtitle;

            ContactViewHolder(View v) {
                super(v);
                this.icon = (ImageView) v.findViewById(android.R.id.icon);
                this.checkBox = (CheckBox) v.findViewById(android.R.id.checkbox);
                this.title = (TextView) v.findViewById(android.R.id.text1);
                this.subtitle = (TextView) v.findViewById(android.R.id.text2);
            }

        }

    }

}
