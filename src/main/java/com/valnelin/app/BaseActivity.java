/*
 * Base activity that takes its theme from an intent extra before creation, passes pause, resume
 * and activity results to a merged helper chain, and offers shared helpers for titles, search,
 * status-bar coloring and runtime permissions. onCreate applies the theme, calls initBeforeCreate,
 * runs the framework create, calls initAfterCreate, then registers an ActivityTaskHelper through
 * addHelper. requestPermission either asks the system, hands the request to
 * showPermissionRationale, or reports an immediate grant through onRequestPermissionsResult.
 */
package com.valnelin.app;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.valnelin.R;
import com.valnelin.thread.ActivityTaskHelper;
import com.valnelin.utils.ActivityHelper;
import com.valnelin.utils.PlatformCompat;

public abstract class BaseActivity extends AppCompatActivity {
	public final String tag = getClass().getSimpleName();
	
	/**
	 * Set by any setTheme call and cleared on save and destroy, so onCreate applies the intent
	 * theme only when nothing has chosen a theme earlier in this instance's life.
	 */
	private boolean themeSet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (!themeSet) {
			final Intent intent = getIntent();
			// A missing intent, a missing extra or any value of zero or below falls back to the
			// default app theme.
			int theme = intent == null ?0 :intent.getIntExtra("com.valnelin.ACTIVITY_THEME", 0);
			setTheme(theme<=0?R.style.Theme_Smart_Default:theme);
		}
		// Runs before super.onCreate, so subclasses can still set a theme or request window
		// features here.
		initBeforeCreate();
		super.onCreate(savedInstanceState);
		initAfterCreate();
		taskHelper = new ActivityTaskHelper();
		addHelper(taskHelper, savedInstanceState);
	}

	@Override
	public void setTheme(int resid) {
		themeSet = true;
		super.setTheme(resid);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		themeSet = false;
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * True only between onResume and onPause.
	 */
	public boolean resumed;
	
	@Override
	protected void onPause() {
		resumed = false;
		// Helpers are stopped on pause and started on resume, so they follow foreground state
		// rather than visibility.
		activityHelper.onStop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.resumed  = true;
		activityHelper.onStart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Helpers see the result first; the framework handler runs only when no helper consumed
		// it.
		if (!activityHelper.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		themeSet = false;
		super.onDestroy();
	}
	
	@TargetApi(11)
	public final void addWindowFlag() {
		if (PlatformCompat.atLeastHoneycomb) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}
	
	protected void initBeforeCreate() {
	}

	protected void initAfterCreate() {
	}

	@Override
	public void setTitle(CharSequence title) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		} else {
			super.setTitle(title);
		}
	}

    /**
     * Holds every registered helper combined into one object by ActivityHelperMerged.merge.
     */
    private ActivityHelper activityHelper;
	public ActivityTaskHelper taskHelper;
    
    public final void addHelper(ActivityHelper helper, Bundle savedInstanceState) {
    		if (helper != null) {
    			helper.onActivityCreate(this, savedInstanceState);
    			// The helper gets onActivityCreate with the saved state before it is merged with
    			// any helper already registered; a null helper is ignored.
    			activityHelper = ActivityHelper.ActivityHelperMerged.merge(activityHelper, helper);
    		}
    }
	
	public final void setupSearchView(MenuItem searchItem) {
	    final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	    final SearchManager searchManager =
	            (SearchManager) getSystemService(Context.SEARCH_SERVICE);

	    if (searchView != null) {
	        // Assumes current activity is the searchable activity
	        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    }
	}

	private StatusBarColorizer helper;
	public final StatusBarColorizer getHelper() {
		// Created on the first call and reused for later calls.
		return helper == null ?helper = new StatusBarColorizer(this) :helper;
	}

	public final void requestPermission(final String permission, final int requestCode) {
		final String[] permissions = new String[] { permission };
    		if (ActivityCompat.checkSelfPermission(this, permission)
    				!= PackageManager.PERMISSION_GRANTED) {
    			// Not yet granted: build the system request; if a rationale is due,
    			// showPermissionRationale decides when to run it.
    			final Runnable request = PermissionRequestWithCodeRunnable.create(this, permissions, requestCode);
    			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
    				showPermissionRationale(requestCode, permissions, request);
    			} else {
    				request.run();
    			}
    		} else {
    			// Already granted: report result 0, which is PERMISSION_GRANTED, so callers handle
    			// both cases in onRequestPermissionsResult.
    			onRequestPermissionsResult(requestCode, permissions, new int[] { 0 });
    		}
    	}	

    protected void showPermissionRationale(final int requestCode, final String[] permissions, final Runnable request) {
		// By default no rationale is shown; the permission is requested right away.
		request.run();
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
    		int[] grantResults) {
    		// The framework handler is only reached on Marshmallow and later.
    		if (PlatformCompat.atLeastMarshmallow) {
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		}
    		// Only the first result is checked; a denial shows a long toast naming the first
    		// permission.
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
    			Toast.makeText(this, getString(R.string.toast_permission_denied, 
    					permissions[0]), Toast.LENGTH_LONG).show();
    		}
    	}
}
