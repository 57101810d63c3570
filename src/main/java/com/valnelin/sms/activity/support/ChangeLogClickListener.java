/*
 * Click listener that opens the change log dialog through the about screen's support fragment
 * manager, under the tag "ChangeLogDialog". Instances are made only through the static factory.
 */
package com.valnelin.sms.activity.support;

import android.view.View;

final class ChangeLogClickListener implements View.OnClickListener {

	private final AboutActivity owner;


	@Override
	public final void onClick( View v )
	{
		AboutActivity activity = owner;
		new AboutActivity.ChangeLogDialog().show(activity.getSupportFragmentManager(), "ChangeLogDialog");
	}


	private ChangeLogClickListener( AboutActivity owner )
	{
		this.owner = owner;
	}

	public static View.OnClickListener create( AboutActivity owner )
	{
		return new ChangeLogClickListener(owner);
	}
}
