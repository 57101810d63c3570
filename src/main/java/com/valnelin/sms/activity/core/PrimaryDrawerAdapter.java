/*
 * Drives the primary drawer rows, giving each a fixed 48dp height and turning a tap into a
 * list-mode or screen change on ConversationListActivity.
 */
package com.valnelin.sms.activity.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.list.StyledListAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.core.fragment.TrashFragment;
import com.valnelin.utils.PlatformCompat;

final class PrimaryDrawerAdapter extends StyledListAdapter {
	final ConversationListActivity activity;

	PrimaryDrawerAdapter(ConversationListActivity conversationListActivity, CharSequence[] item) {
		super(item);
		activity = conversationListActivity;
	}

	@Override
	protected com.valnelin.list.BaseListAdapter.ItemHolder createViewHolder(ViewGroup parent, final int viewType) {
		return createViewHolder2(parent, viewType);
	}

	@Override
	protected StyledListAdapter.ViewHolder createViewHolder2(ViewGroup parent, final int viewType) {
		StyledListAdapter.ViewHolder vh = super.createViewHolder2(parent, viewType);
		// Used as the row height: 48dp converted to pixels for the screen's density.
		int listPadding = (int) PlatformCompat.dipToPixels(activity.getResources(), 48);
		vh.itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listPadding));
		return vh;
	}

	@Override
	protected void onItemClick2(View view, int viewType) {
		// The cases line up with the title order built in setupDrawerContent: inbox, archive (mode
		// 2), private, trash.
		switch (viewType) {
			case 0:
				activity.showInbox();
				break;
			case 1:
				activity.settings.clearLockFlags(2);
				activity.setConversationMode(2);
				break;
			case 2:
				activity.requestPrivateAccess();
				break;
			case 3:
				if (activity.settings.getBooleanPreference("trashEnabled")) {
					TrashFragment trashFragment = new TrashFragment();
					activity.getSupportFragmentManager().beginTransaction()
							.replace(R.id.fragment_root, trashFragment, "FragmentTrash")
							.commit();
					// Clearing the field marks that no conversation list is attached, which Back,
					// the menu and the lock receiver check; the invalidation then drops the
					// conversation menu items.
					activity.conversationFragment = null;
					activity.supportInvalidateOptionsMenu();
				} else {
					StyledDialogBuilder dialogBuilder = StyledDialogBuilder.licenseErrorDialog(
							activity, activity.getString(R.string.trash_description));
					dialogBuilder.show2();
				}
				break;
			default:
				break;
		}
		// Every tap closes the drawer, including the path that shows the license dialog.
		activity.drawerHelper.getDrawerLayout().closeDrawers();
	}
}
