/*
 * Supplies a new AppCompatDelegate for the given PreferenceBinder on every get call, wired to that
 * activity through a PreferenceBinder.DelegateCallback.
 */
package com.valnelin.app;

import android.support.v7.app.AppCompatDelegate;

import app.function.ImageSupplier;

final class DialogSupplier implements ImageSupplier {
	
	@Override
	public final Object get() {
		final PreferenceBinder activity = this.activity;
		return AppCompatDelegate.create(activity, new PreferenceBinder.DelegateCallback(activity));
	}

	private final PreferenceBinder activity;
	DialogSupplier(final PreferenceBinder activity) {
		this.activity = activity;
	}
}
