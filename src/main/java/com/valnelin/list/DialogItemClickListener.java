/*
 * Runs the presenter action at the tapped index, then dismisses the list dialog, so each choice
 * acts once and closes it.
 */
package com.valnelin.list;

import com.valnelin.app.ListDialogContent;

public final class DialogItemClickListener 
		implements ListDialogContent.ListAdapterFactory {

	@Override
	public final void onItemClick(ListDialogContent dialog, int which) {
		presenter.runAction(which);
		dialog.dismiss();
	}
	
	private final ActivityListAdapter presenter;
	public DialogItemClickListener(final ActivityListAdapter presenter) {
		this.presenter = presenter;
	}
}
