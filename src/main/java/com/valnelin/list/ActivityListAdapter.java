/*
 * Shows a fixed menu of entries in a styled list, where each MenuItem2 carries a title, an
 * optional icon, an enabled check and an action. The entries live in items2, and getItems returns
 * it in place of the async-loaded source, so counts, lookups and binding in AsyncListAdapter all
 * read it. A click reaches onItemClick2, which looks the entry up by position and runs its action.
 */
package com.valnelin.list;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.lazy.IndexedSource;
import app.lazy.MutableList;
import app.lazy.Seqs;
import app.function.BoolSupplier;

import com.valnelin.R;

public final class ActivityListAdapter
        extends AsyncListAdapter<ActivityListAdapter.MenuItem2, StyledListAdapter.ViewHolder> {

    /**
     * Returned by getItems, so entries added here change what the list shows once observers are
     * notified.
     */
    public final MutableList<MenuItem2> items2 = new MutableList<>();

    public final FragmentActivity activity;

    public static FragmentActivity getActivity(final ActivityListAdapter adapter) {
        return adapter.activity;
    }

    public ActivityListAdapter(final FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final IndexedSource<MenuItem2> getItems() {
        return items2;
    }

    @Override
    public final StyledListAdapter.ViewHolder createViewHolder(final ViewGroup parent,
            final int viewType) {
        return new StyledListAdapter.ViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.styled_list_item, parent, false));
    }

    @Override
    public final void bindItem(final StyledListAdapter.ViewHolder holder, final MenuItem2 item,
            final int position) {
        holder.text.setText(item.title);
        if (item.icon != null) {
            holder.icon.setImageDrawable(item.icon);
        }
        // GONE rather than INVISIBLE, so a row without an icon leaves no space for it.
        holder.icon.setVisibility(item.icon == null ? View.GONE : View.VISIBLE);

        // Evaluated on every bind, so a changed condition shows up the next time the row is bound.
        final boolean enabled = item.enabled.test();
        holder.icon.setEnabled(enabled);
        holder.text.setEnabled(enabled);
    }

    @Override
    public final void onItemClick2(final View view, final int position) {
        runAction(position);
    }

    final void runAction(final int position) {
        final MenuItem2 item = getItem(position);
        // A position with no entry, or an entry without an action, is ignored.
        if (item != null && item.action != null) {
            item.action.run();
        }
    }

    public final class ItemContainer {

        /**
         * Each container starts with its own new MenuItem2, whose constructor is package-private.
         */
        public MenuItem2 item = new MenuItem2();
    }

    public static final class MenuItem2 {

        public CharSequence title;

        public Drawable icon;

        public Runnable action;

        BoolSupplier enabled = Seqs.predicateOf();

        /**
         * Package-private; ItemContainer creates one on construction.
         */
        MenuItem2() {
        }
    }
}
