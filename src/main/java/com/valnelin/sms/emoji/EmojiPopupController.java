/*
 * Connects the shared emoji picker from the emoji store to a popup. loadSettings fetches the store
 * and gives the picker its adapter, its plain item listener and a pick listener. The pick listener
 * translates each chosen emoji to its code, reports it to the popup listener, and dismisses the
 * popup when closeOnSelect is set. The popup view and row count come straight from the picker.
 */
package com.valnelin.sms.emoji;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

public final class EmojiPopupController
		extends EmoticonPopup {
	
	EmojiPicker emojiSource;
	public EmojiStore emojiStore;
	
	public EmojiPopupController(Activity activity) {
		super(activity);
	}
	
	@Override
	public void loadSettings() {
		super.loadSettings();
		
		emojiStore = EmoticonManager.getInstance(activity).getEmoticonList();
		emojiSource = emojiStore.emojiSource;
		
		AdapterView.OnItemClickListener l = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				String emoji = (String) adapterView.getItemAtPosition(position);
				final String code = emojiSource.translate(emoji);
				listener.onSelect(code);
				
				if (closeOnSelect)
					notifyDismiss();
			}
		};
		
		emojiSource.setAdapter(createAdapter());
		emojiSource.setPickListener(l);
		emojiSource.setItemClickListener(createItemClickListener());
	}
	
	@Override
	protected View createView() {
		return emojiSource.getView();
	}
	
	@Override
	public int getRowCount() {
		return emojiSource.getPageCount();
	}
	
}
