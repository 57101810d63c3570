/*
 * Checkable list adapter that uses the styled choice row layout and flips a position's checked
 * state in the selection on each toggle.
 */
package com.valnelin.list;

import com.valnelin.R;

public class StyledCheckableAdapter extends CheckableAdapter {

	@Override
	protected final int getLayoutId() {
		return R.layout.styled_list_item_choice;
	}
	
	@Override
	protected final void toggleSelection(final int position) {
		getSelection().toggle(position);
	}

	public StyledCheckableAdapter(CharSequence[] items) {
		super(items);
	}
}
