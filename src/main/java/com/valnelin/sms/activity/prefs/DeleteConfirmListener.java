/*
 * Handles a confirmed dialog for the owning contact list fragment. It goes through every selected
 * contact, deselects it and tells the adapter that the contact's row was removed. When the loop
 * ends it clears the selection and rebuilds the activity's options menu.
 */
package com.valnelin.sms.activity.prefs;

import com.valnelin.app.BaseActivity;
import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.data.Contact;

import java.util.Iterator;

final class DeleteConfirmListener implements BaseDialogFragment.DialogResultListener {
    private final ConfigureIndividualSettingsActivity.ContactListFragment owner;

    @Override
    public final void onDialogResult(BaseDialogFragment dialog) {
        ConfigureIndividualSettingsActivity.ContactListFragment fragment = this.owner;
        Iterator iterator = fragment.selectedContacts.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                // Clearing only after the loop keeps the iterator valid, since the set is never
                // changed while it is being walked.
                fragment.selectedContacts.clear();
                ((BaseActivity) fragment.getActivity()).supportInvalidateOptionsMenu();
                return;
            }
            Contact conversation = (Contact) iterator.next();
            // The position comes from the fragment's contact list, so notifyItemRemoved gets the
            // adapter position of that same contact.
            int index = fragment.contacts.indexOf(conversation);
            fragment.selector.deselect(conversation);
            fragment.adapter.notifyItemRemoved(index);
        }
    }

    DeleteConfirmListener(ConfigureIndividualSettingsActivity.ContactListFragment owner) {
        this.owner = owner;
    }
}
