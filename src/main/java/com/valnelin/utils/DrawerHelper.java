/*
 * Finds an activity's drawer layout and drawer view by resource id on first use and caches them.
 * It also forwards sync and configuration calls to an optional ActionBarDrawerToggle, and both
 * calls do nothing while toggle is null.
 */
package com.valnelin.utils;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.valnelin.R;

public final class DrawerHelper {

    public final AppCompatActivity activity;

    int drawerLayoutId = R.id.drawerLayout;
    int drawerId = R.id.drawer;

    private DrawerLayout drawerLayout;
    private View drawerView;

    public ActionBarDrawerToggle toggle;

    public DrawerHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    public final DrawerLayout getDrawerLayout() {
        // A null lookup is not cached, so a call made before the content view exists just retries
        // next time; once found, the same view is reused even if the layout is replaced.
        if (drawerLayout == null) {
            drawerLayout = (DrawerLayout) activity.findViewById(drawerLayoutId);
        }
        return drawerLayout;
    }

    public final View getDrawerView() {
        if (drawerView == null) {
            drawerView = getDrawerLayout().findViewById(drawerId);
        }
        return drawerView;
    }

    public final boolean isDrawerOpen() {
        return getDrawerLayout().isDrawerOpen(getDrawerView());
    }

    public final void openDrawer() {
        getDrawerLayout().openDrawer(getDrawerView());
    }

    public final void syncToggle() {
        if (toggle != null) {
            toggle.syncState();
        }
    }

    public final void onConfigChanged() {
        if (toggle != null) {
            toggle.onConfigurationChanged(activity.getResources().getConfiguration());
        }
    }
}
