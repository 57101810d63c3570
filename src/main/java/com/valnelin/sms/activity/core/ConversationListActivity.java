/*
 * Hosts the conversation list screen: it builds the navigation drawer, switches the conversation
 * fragment between list modes, and handles the menu, activity results and first-run prompts.
 * getConversationFragment creates the fragment when it is first needed, and
 * showConversationFragment places it in the layout. setConversationMode then changes the
 * fragment's listMode and refreshes it only when the mode differs. Drawer rows, the Back key,
 * activity results and the lock-status broadcast all lead into showInbox, requestPrivateAccess or
 * setConversationMode. The conversationFragment field also acts as state: it is null while no
 * conversation list is attached, and Back, the menu and the receiver all check for that.
 */
package com.valnelin.sms.activity.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.sms.FeatureFlags;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.activity.core.fragment.ConversationListFragment;
import com.valnelin.sms.activity.support.AboutActivity;
import com.valnelin.sms.activity.support.StatisticsActivity;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.DrawerHelper;
import com.valnelin.utils.DrawerToggle;
import com.valnelin.utils.IntentUtils;
import com.valnelin.views.list.SmartListView;

public final class ConversationListActivity extends LicensedActivity {
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or the
	 * registration outlives the activity.
	 */
	private BroadcastReceiver lockStatusReceiver;
	/**
	 * Null until first created or restored, and set back to null when the trash view replaces the
	 * list; callers check it before use.
	 */
	public ConversationListFragment conversationFragment;
	DrawerHelper drawerHelper;
	/**
	 * clearPreferenceReceiver reads this to choose between revealing the tutorial and running the
	 * first-run prompts.
	 */
	boolean tutorialVisible;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tutorialVisible = settings.setMetadataValue(4, 4);
		setContentView(tutorialVisible ? R.layout.main_tutorial : R.layout.main_conversations);
		if (tutorialVisible) {
			// The tutorial view starts hidden; clearPreferenceReceiver reveals it while
			// tutorialVisible is still true.
			findViewById(R.id.tutorial).setVisibility(View.GONE);
			findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Cleared before calling clearPreferenceReceiver so that call takes its
					// non-tutorial branch (changelog, drawer, rating prompt) instead of revealing
					// the tutorial again.
					tutorialVisible = false;
					findViewById(R.id.tutorial).setVisibility(View.GONE);
					clearPreferenceReceiver();
				}
			});
		}

		// Only a restored activity looks up the existing fragment by tag; on a fresh start the
		// field stays null until a mode is chosen or showConversationFragment runs.
		if (savedInstanceState != null) {
			conversationFragment = (ConversationListFragment) getSupportFragmentManager().findFragmentByTag("FragmentConversation");
		}

		lockStatusReceiver = new LockStatusReceiver();
		MessageUtils.registerReceiverWithFilter(this, lockStatusReceiver,
				new IntentFilter("com.valnelin.sms.ACTION_LOCK_STATUS_CHANGED"));

		drawerHelper = new DrawerHelper(this);
		// Toggle that forwards drawer events to the activity listener
		DrawerEventListener drawerListener = new DrawerEventListener(this);
		drawerHelper.toggle = new DrawerToggle(drawerHelper, drawerHelper.activity, drawerHelper.getDrawerLayout(),
				com.valnelin.sms.R.string.app_name, com.valnelin.sms.R.string.app_name, drawerListener);
		// Without this registration the toggle never receives the drawer events it forwards.
		drawerHelper.getDrawerLayout().setDrawerListener(drawerHelper.toggle);

		setupDrawerContent();
	}

	@Override
	protected void onPermissionDenied() {
		showConversationFragment();
	}

	@Override
	protected int getThemeId() {
		return super.getThemeId();
	}

	private void setupDrawerContent() {
		View drawerView = drawerHelper.getDrawerLayout();
		SmartListView drawerList = (SmartListView) drawerView.findViewById(R.id.primaryDrawerListView);
		// The trash row is added only when trashEnabled is set, giving three or four rows; the
		// private row's title comes from the privateLabel preference, falling back to the built-in
		// string.
		String[] titles = settings.getBooleanPreference("trashEnabled") ?
				new String[]{getString(R.string.drawer_inbox), getString(R.string.drawer_archive),
						settings.getStringPreferenceWithDefault("privateLabel", getString(R.string.drawer_private)),
						getString(R.string.drawer_trash)} :
				new String[]{getString(R.string.drawer_inbox), getString(R.string.drawer_archive),
						settings.getStringPreferenceWithDefault("privateLabel", getString(R.string.drawer_private))};
		PrimaryDrawerAdapter adapter = new PrimaryDrawerAdapter(this, titles);
		drawerList.attachAdapter(adapter);

		drawerView.findViewById(R.id.secondaryDrawer).setVisibility(View.VISIBLE);
		SmartListView secondaryDrawerListView = (SmartListView) drawerView.findViewById(R.id.secondaryDrawerListView);
		// The order here must match SecondaryDrawerAdapter, which maps each position to its icon
		// and click case.
		final String[] menuTitles = new String[]{
				getString(R.string.menu_settings), getString(R.string.menu_about),
				getString(R.string.menu_exit)
		};
		SecondaryDrawerAdapter secondaryDrawerListAdapter = new SecondaryDrawerAdapter(this, menuTitles, this);
		secondaryDrawerListView.attachAdapter(secondaryDrawerListAdapter);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Synced after restore so the toggle indicator matches whether the drawer was left open.
		drawerHelper.syncToggle();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerHelper.onConfigChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding the menu on each resume makes onPrepareOptionsMenu recheck the default SMS
		// app status, which may have changed while the activity was in the background.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Runs the first-run prompts: it may show the changelog, then either reveals the tutorial or
	 * may open the drawer and handle the rating prompt. The timeToRateApp preference holds the
	 * epoch time in milliseconds when the prompt becomes due, and Long.MAX_VALUE means it never
	 * comes due.
	 */
	public void clearPreferenceReceiver() {
		if (settings.setMetadataValue(1, 351) && !tutorialVisible) {
			new AboutActivity.ChangeLogDialog().show(getSupportFragmentManager(), "ChangeLog");
		}

		if (tutorialVisible) {
			findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
		} else {
			if (settings.setMetadataValue(5, 1)) {
				drawerHelper.openDrawer();
			}

			if (settings.getPreferences("Preferences").contains("timeToRateApp")) {
				// Once due, the dialog is shown on every later call until timeToRateApp is
				// rewritten to a future time.
				if (settings.getPreferences("Preferences").readLong("timeToRateApp") <= System.currentTimeMillis()) {
					// Prompt user to rate
					StyledDialogBuilder dialogBuilder = StyledDialogBuilder.defaultDialog(this);
					dialogBuilder.setTitleRes(R.string.app_name);
					dialogBuilder.setMessageRes(R.string.rate_message);
					final AppPreferences prefs = AppPreferences.getInstance();
					dialogBuilder.setPositiveRes(R.string.rate_now).setPositiveListener(fragment -> {
						IntentUtils.startActivitySafely(fragment.getHostActivity(),
								IntentUtils.marketIntent(fragment.getHostActivity().getPackageName()));
						// Long.MAX_VALUE keeps the due-time check false from now on, so the prompt
						// never returns.
						prefs.getPreferences("Preferences").newEditor().setLong("timeToRateApp", Long.MAX_VALUE).apply();
					});
					dialogBuilder.setNeutralRes(R.string.rate_later).setNeutralListener(new SettingsRefreshCallback(prefs));
					dialogBuilder.setNegativeRes(R.string.rate_never).setNegativeListener(new SettingsApplyCallback(prefs));
					dialogBuilder.setTitleIcon(android.R.drawable.star_on);
					dialogBuilder.show2();
				}
			} else {
				// First launch: schedule the rating prompt
				settings.getPreferences("Preferences").newEditor().setLong("timeToRateApp", MessageUtils.timeAfterDays(7)).apply();
			}
		}
	}

	/**
	 * Creates the fragment on demand but does not attach it; showConversationFragment does that.
	 */
	public ConversationListFragment getConversationFragment() {
		if (conversationFragment == null) {
			conversationFragment = new ConversationListFragment();
		}

		return conversationFragment;
	}

	@Override
	public void onBackPressed() {
		if (drawerHelper.isDrawerOpen()) {
			drawerHelper.getDrawerLayout().closeDrawers();
		} else if (conversationFragment == null || conversationFragment.listMode != 0) {
			showInbox();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		MessageUtils.unregisterReceiver(this, lockStatusReceiver);
		super.onDestroy();
	}

	/**
	 * Mode 0 is the mode that Back treats as the home list.
	 */
	public void showInbox() {
		settings.clearLockFlags(2);
		setConversationMode(0);
	}

	/**
	 * Three paths: with no stored password, start the lock screen to create one (request 9); with
	 * the secondary lock on, ask for unlock; otherwise switch to mode 1. After a new password,
	 * onActivityResult clears secondaryLockEnabled and calls this again, so the second pass
	 * reaches mode 1.
	 */
	public void requestPrivateAccess() {
		if (!settings.getPreferences("Preferences").contains("encryptedPrivatePassword")) {
			// No password set up yet, let the user create one
			ActivityLauncher.startLockForResultDefault(this, null, 9);
		} else if (settings.secondaryLockEnabled) {
			ActivityLauncher.requestPrivateUnlock(this);
		} else {
			setConversationMode(1);
		}
	}

	/**
	 * If no fragment exists, showConversationFragment assigns the field through
	 * getConversationFragment before the transaction completes, so the dereference below is
	 * non-null. The list is refreshed only when the mode actually changes.
	 */
	void setConversationMode(int listMode) {
		if (conversationFragment == null) {
			showConversationFragment();
		}

		if (conversationFragment.listMode != listMode) {
			conversationFragment.listMode = listMode;
			conversationFragment.refreshList();
		}
	}

	private void showConversationFragment() {
		// commitAllowingStateLoss lets this run after state is saved, for example when reached
		// from onActivityResult, but the transaction can be lost if the activity is then
		// recreated.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_root, getConversationFragment(), "FragmentConversation")
				.commitAllowingStateLoss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		boolean isDrawerOpen = drawerHelper != null && drawerHelper.isDrawerOpen();
		// With the drawer open only the base menu is built; with no conversation fragment, as in
		// the trash view, the menu stays empty but true is still returned.
		if (isDrawerOpen) {
			result = super.onCreateOptionsMenu(menu);
		} else if (conversationFragment != null) {
			final MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_conversation, menu);
			final MenuItem searchItem = menu.findItem(R.id.menu_search);
			setupSearchView(searchItem);
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isDrawerOpen = drawerHelper != null && drawerHelper.isDrawerOpen();
		// This is the same condition under which onCreateOptionsMenu inflated menu_conversation,
		// so the findItem calls below find their items.
		if (conversationFragment != null && !isDrawerOpen) {
			// Disable menu item if not default SMS app
			boolean isDefaultSmsApp = MessageUtils.isDefaultSmsApp(this);
			menu.findItem(R.id.menu_schedule).setEnabled(isDefaultSmsApp);

			if (settings.getBooleanPreference("composeFloatingButton")) {
				menu.findItem(R.id.menu_compose).setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		final int action = item.getItemId();
		if (action == android.R.id.home) {
			if (drawerHelper.isDrawerOpen()) {
				drawerHelper.getDrawerLayout().closeDrawers();
			} else {
				drawerHelper.openDrawer();
			}
		} else if (action == R.id.menu_compose) {
			if (MessageUtils.isDefaultSmsApp(this)) {
				startActivity(ActivityLauncher.composeMessageIntent(this));
			} else {
				// Request to become the default SMS app
				requestDefaultSms(this, 20);
			}
		} else if (action == R.id.menu_schedule) {
			startActivity(new Intent(this, ScheduledMessagesListActivity.class));
		} else if (action == R.id.menu_backup) {
			// Request code 4 has no case in onActivityResult, so only the superclass sees its
			// result.
			startActivityForResult(new Intent(this, BackupRestoreActivity.class), 4);
		} else if (action == R.id.menu_stats) {
			startActivity(new Intent(this, StatisticsActivity.class));
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 20 comes from the compose item, request 9 from requestPrivateAccess, and request
		// 3 from the settings row in SecondaryDrawerAdapter.
		switch (requestCode) {
			case 20:
				// If we just became default SMS app, start compose activity
				if (resultCode == RESULT_OK) {
					startActivity(ActivityLauncher.composeMessageIntent(this));
				}
				break;
			case 1:
				if (resultCode == 3) {
					getConversationFragment().refreshList();
				}

				break;
			case 9:
				// The user just created a password, store it
				if (resultCode == RESULT_OK) {
					settings.getPreferences("Preferences").newEditor().setEncodedString(
							"encryptedPrivatePassword",
							intent.getStringExtra("com.valnelin.locker.EXTRA_PASSWORD_VALUE")
					).commit();
				}
				// Falls through: a new password also unlocks the private conversations
			case 7:
				// Reached directly with request 7 or by falling through from 9; clearing
				// secondaryLockEnabled lets the repeated requestPrivateAccess call skip the unlock
				// request and switch to mode 1.
				if (resultCode == RESULT_OK) {
					settings.secondaryLockEnabled = false;
					requestPrivateAccess();
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					// The rebuild happens in runInBackground, and the fragment is touched only in
					// onResult, after postResult hands the result over.
					MessageRepository.execute(new MessageRepository.ObjectTask(this) {
						@Override
						public void runInBackground(Object hostObj) {
							MessageStore messageStore = (MessageStore) hostObj;
							messageStore.rebuildConversations();
							postResult(null);
						}

						@Override
						public void onResult(Object data) {
							getConversationFragment().checkPrivateAccess();
						}
					});
				}

				break;
			case 3:
				// The field is null while trash is shown, and then there is no selection to clear.
				if (conversationFragment != null) {
					conversationFragment.adapter.setSelectionMode(false);
				}
				break;
			default:
				break;
		}

		// Called for every request code, handled or not, so the superclass still sees each result.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void finish() {
		super.finish();
		// Must follow finish so it replaces that transition's exit animation.
		if (FeatureFlags.legacyNotifications) {
			overridePendingTransition(0, R.anim.zoom_out);
		}
	}

	/**
	 * Moves the due time five days ahead, so the rating dialog reappears on the first
	 * clearPreferenceReceiver call after that.
	 */
	static void remindToRateLater(AppPreferences prefs) {
		prefs.getPreferences("Preferences").newEditor().setLong("timeToRateApp", MessageUtils.timeAfterDays(5)).apply();
	}

	/**
	 * Long.MAX_VALUE is never less than or equal to the current time, so the prompt stays off for
	 * good.
	 */
	static void neverRemindToRate(AppPreferences prefs) {
		prefs.getPreferences("Preferences").newEditor().setLong("timeToRateApp", Long.MAX_VALUE).apply();
	}

	final class LockStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Leaves the private list for the inbox when the lock is active while mode 1 is
			// showing; other modes and the trash view are left alone.
			if ("com.valnelin.sms.ACTION_LOCK_STATUS_CHANGED".equals(intent.getAction()) &&
					settings.secondaryLockEnabled && conversationFragment != null &&
					conversationFragment.listMode == 1) {
				showInbox();
			}
		}
	}
}
