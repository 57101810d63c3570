/*
 * Keeps the activity's menu in step with the drawer: opening it ends the list's batch mode, and
 * both opening and closing rebuild the options menu.
 */
package com.valnelin.sms.activity.core;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

final class DrawerEventListener extends DrawerLayout.SimpleDrawerListener {
	final ConversationListActivity activity;

	DrawerEventListener(ConversationListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		if (activity.conversationFragment != null) {
			activity.conversationFragment.finishBatchMode();
		}
		activity.supportInvalidateOptionsMenu();
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		activity.supportInvalidateOptionsMenu();
	}
}
