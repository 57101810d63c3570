/*
 * Collects MenuEntry items in insertion order and shows them in a modal ListPopupWindow anchored
 * to a view. Each show builds a new popup over the same list, so entries added later appear the
 * next time it is shown.
 */
package com.valnelin.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of entries shown at an anchor view. A tap closes the popup, then runs the entry's
 * action.
 */
public final class ContextMenu {

    private final Context context;

    private final List<MenuEntry> entries = new ArrayList<>();

    public ContextMenu(final Context context) {
        this.context = context;
    }

    public void add(final MenuEntry entry) {
        entries.add(entry);
    }

    public void show(final View anchor) {
        final ListPopupWindow popup = new ListPopupWindow(context);
        popup.setAdapter(new ArrayAdapter<MenuEntry>(context, android.R.layout.simple_list_item_1, entries) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final TextView view = (TextView) super.getView(position, convertView, parent);
                final MenuEntry entry = getItem(position);
                view.setText(entry.title);
                // The icon goes on the left; 0 for the other sides means none there, and the icon
                // value is used as a drawable resource id.
                view.setCompoundDrawablesWithIntrinsicBounds(entry.icon, 0, 0, 0);
                return view;
            }
        });
        popup.setAnchorView(anchor);
        // Modal, so a tap outside closes the popup instead of reaching the views below.
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> {
            // Dismissed first, so the action runs with the popup already gone, for example when it
            // opens another window.
            popup.dismiss();
            // position indexes entries directly, because the adapter is backed by that same list.
            entries.get(position).action.run();
        });
        popup.show();
    }
}
