/*
 * Each callback, slides included, goes unchanged to the wrapped listener, which must be non-null.
 * Unlike DrawerToggle, no ActionBarDrawerToggle handling runs before the listener is called.
 */
package com.valnelin.utils;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Forwards all events to the supplied listener.
 */
public final class ForwardingDrawerListener implements DrawerLayout.DrawerListener {

    final DrawerHelper helper;
    final DrawerLayout.DrawerListener listener;

    public ForwardingDrawerListener(DrawerHelper helper, DrawerLayout.DrawerListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public final void onDrawerStateChanged(int newState) {
        listener.onDrawerStateChanged(newState);
    }

    @Override
    public final void onDrawerSlide(View drawerView, float slideOffset) {
        listener.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        listener.onDrawerOpened(drawerView);
    }

    @Override
    public final void onDrawerClosed(View view) {
        listener.onDrawerClosed(view);
    }
}
