/*
 * Base for popups that build their view once and report selections and dismissal to a single
 * listener. The constructor calls loadSettings, so a subclass override runs before the subclass's
 * own constructor body and field initializers.
 */
package com.valnelin.sms.emoji;

import android.app.Activity;
import android.view.View;

import com.valnelin.sms.fonts.AppPreferences;

public abstract class PopupController {
	
	public abstract int getRowCount();
	
	protected abstract View createView();
	
	public static interface PopupListener {
		public void onSelect(String sequence);
		
		public void onDismiss();
	}
	
	private View view;
	
	final Activity activity;
	
	protected PopupListener listener;
	protected boolean closeOnSelect;
	
	public PopupController(Activity activity) {
		this.activity = activity;
		
		loadSettings();
	}
	
	protected void loadSettings() {
		AppPreferences settings = AppPreferences.getInstance();
		this.closeOnSelect = settings.getBooleanPreference("closePopupOnSelect");
	}
	
	public final View getView() {
		
		if (view == null)
			view = createView();
		
		return view;
	}
	
	public final void notifyDismiss() {
		// setListener must have been called first.
		listener.onDismiss();
	}
	
	public final void setListener(PopupListener l) {
		this.listener = l;
	}
}
