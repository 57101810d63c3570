/*
 * Shows strings in a checked-row layout and toggles each row's selection on click; the check mark
 * reflects the adapter's Selection.
 */
package com.valnelin.list;

import android.view.View;
import android.widget.Checkable;

import com.valnelin.list.BaseListAdapter.ItemHolder;
import com.valnelin.R;

public class CheckableAdapter extends StyledListAdapter {

    @Override
    public void onBindViewHolder(final ItemHolder holder, final int position) {
        // Casts to the styled ViewHolder and routes it to the checked binding below.
        bindViewHolder((ViewHolder) holder, position);
    }

    public CheckableAdapter(final CharSequence[] strings) {
        super(strings);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.styled_list_item_checked;
    }

    @Override
    protected void bindViewHolder(final ViewHolder holder, final int position) {
        // The layout's text view must implement Checkable, because it is cast after the base
        // binding.
        super.bindViewHolder(holder, position);
        ((Checkable) holder.text).setChecked(isSelected(position));
    }

    @Override
    protected final void onItemClick2(final View view, final int position) {
        // Toggling notifies a selection change, which rebinds the row and updates its check mark.
        toggleSelection(position);
    }

    protected void toggleSelection(int position) {
        getSelection().toggle(position);
    }
}
