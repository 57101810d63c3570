/*
 * List adapter that shows a fixed array of texts in styled rows, each with an optional icon.
 * createViewHolder and onBindViewHolder hand off to the typed createViewHolder2 and
 * bindViewHolder, which subclasses can override; getLayoutId and getIconDrawable are the simpler
 * hooks.
 */
package com.valnelin.list;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnelin.R;

public class StyledListAdapter extends BaseListAdapter {
	/**
	 * Kept as given for count, lookup and binding, so later changes to the array show on the next
	 * bind.
	 */
	private final CharSequence[] items;

	protected int getLayoutId() {
		return R.layout.styled_list_item;
	}
	
	protected Drawable getIconDrawable(int position) {
		// Null means no icon, and the row's icon view is hidden.
		return null;
	}
	
	public StyledListAdapter(final CharSequence[] items) {
		this.items = items;
	}
	
	@Override
	public final int getItemCount() {
		return items.length;
	}

	@Override
	public final Object getItem(int i) {
		return items[i];
	}

	@Override
	protected BaseListAdapter.ItemHolder createViewHolder(ViewGroup parent, int viewType) {
		return createViewHolder2(parent, viewType);
	}

	@Override
	protected void onBindViewHolder(BaseListAdapter.ItemHolder holder, int position) {
		// The cast relies on createViewHolder returning this class's ViewHolder.
		bindViewHolder((ViewHolder) holder, position);
	}
	
	protected ViewHolder createViewHolder2(ViewGroup parent, final int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View view = inflater.inflate(getLayoutId(), parent, false);
		return new ViewHolder(view);
	}

	protected void bindViewHolder(ViewHolder holder, final int position) {
		holder.text.setText(items[position]);
		// Re-enabled on every bind, so a recycled row never keeps a disabled state.
		holder.text.setEnabled(true);
		final Drawable icon = getIconDrawable(position);
		if (icon != null) {
			holder.icon.setImageDrawable(icon);
		}
		// A null icon leaves any old image in place but hides the view, so it is not seen.
		holder.icon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
	}

	public final static class ViewHolder extends BaseListAdapter.ItemHolder {
		public final ImageView icon;
		public final TextView text;
		public ViewHolder(final View view) {
			super(view);
			// The layout must provide views with android.R.id.icon1 and android.R.id.text1, since
			// bindViewHolder uses both.
			icon = (ImageView) view.findViewById(android.R.id.icon1);
			text = (TextView) view.findViewById(android.R.id.text1);
		}
	}
}
