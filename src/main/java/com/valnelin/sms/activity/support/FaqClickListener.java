/*
 * Click listener that starts the FAQ screen with an explicit intent; the intent is built from the
 * stored context but started by the owning about screen, and AboutActivity passes itself as both
 * arguments.
 */
package com.valnelin.sms.activity.support;

import android.content.Context;
import android.content.Intent;
import android.view.View;

final class FaqClickListener implements View.OnClickListener {

	private final AboutActivity owner;
	private final Context context;


	@Override
	public final void onClick( View v )
	{
		AboutActivity activity = owner;
		Context context = this.context;
		activity.startActivity(new Intent(context, FaqActivity.class));
	}


	private FaqClickListener( AboutActivity owner, Context context )
	{
		this.owner = owner;
		this.context = context;
	}

	public static View.OnClickListener create( AboutActivity owner, Context context )
	{
		return new FaqClickListener(owner, context);
	}
}
