package com.valnelin.popup;

/**
 * One row of a ContextMenu: a string resource, a drawable resource and what a tap runs.
 */
public final class MenuEntry {

    public int title;

    public int icon;

    public Runnable action;
}
