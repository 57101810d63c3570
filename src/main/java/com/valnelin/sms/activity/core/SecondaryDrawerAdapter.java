/*
 * Drives the secondary drawer rows for settings, about and exit, supplying a theme-resolved icon
 * for each row and acting on taps.
 */
package com.valnelin.sms.activity.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.valnelin.ThemeAttrs;
import com.valnelin.list.StyledListAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.prefs.MessagePreferencesActivity;
import com.valnelin.sms.activity.support.AboutActivity;
import com.valnelin.utils.PlatformCompat;

final class SecondaryDrawerAdapter extends StyledListAdapter {
	final ConversationListActivity activity;
	final Activity parent;
	/**
	 * Indexed by row position, so its order must match the menuTitles array built in
	 * setupDrawerContent.
	 */
	final int[] iconAttrs = new int[]{R.attr.ic_action_settings,
			R.attr.ic_action_about,
			R.attr.ic_content_discard};

	SecondaryDrawerAdapter(ConversationListActivity conversationListActivity, CharSequence[] items, Activity activity) {
		super(items);
		this.activity = conversationListActivity;
		parent = activity;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_secondary_menu;
	}

	@Override
	protected Drawable getIconDrawable(int i) {
		// The attribute is first resolved against the current theme, so the icons follow the
		// active theme.
		return PlatformCompat.getInstance().getDrawableCompat(activity,
				ThemeAttrs.getAttrResourceId(activity, iconAttrs[i]));
	}

	@Override
	protected void onItemClick2(View view, int viewType) {
		// Closed before the switch so the drawer is shut even when the row finishes the activity.
		activity.drawerHelper.getDrawerLayout().closeDrawers();
		switch (viewType) {
			case 0:
				// On return from request 3 the list leaves selection mode, which rebinds its rows.
				activity.startActivityForResult(new Intent(parent, MessagePreferencesActivity.class), 3);
				break;
			case 1:
				activity.startActivity(new Intent(parent, AboutActivity.class));
				break;
			case 2:
				activity.finish();
				PlatformCompat.killProcess();
				break;
			default:
				break;
		}
	}
}
