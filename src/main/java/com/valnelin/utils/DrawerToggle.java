/*
 * ActionBarDrawerToggle that passes opened, closed and state-change events to a second listener
 * after handling them itself. Slide events are not overridden, so that listener never receives
 * them. The listener must be non-null, since every overridden event calls it.
 */
package com.valnelin.utils;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

public final class DrawerToggle extends ActionBarDrawerToggle {

    final DrawerHelper helper;
    final DrawerLayout.DrawerListener listener;

    public DrawerToggle(
            final DrawerHelper helper,
            final Activity activity,
            final DrawerLayout drawerLayout,
            final int openDrawerContentDescRes,
            final int closeDrawerContentDescRes,
            final DrawerLayout.DrawerListener listener
    ) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        // Super runs first, so the toggle's own handling of the event finishes before the listener
        // sees it.
        super.onDrawerOpened(drawerView);
        listener.onDrawerOpened(drawerView);
    }

    @Override
    public final void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        listener.onDrawerClosed(view);
    }

    @Override
    public final void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);
        listener.onDrawerStateChanged(newState);
    }
}
