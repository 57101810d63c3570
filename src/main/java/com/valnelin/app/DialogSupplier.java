package com.valnelin.app;

/**
 * Builds its result from the held activity on every call, wrapping the activity in a
 * DelegateCallback.
 */
final class DialogSupplier implements c.a.a.j {
	
	@Override
	public final Object a() {
		final PreferenceBinder activity = this.activity;
		return android.support.v7.a.h.a(activity, new PreferenceBinder.DelegateCallback(activity));
	}

	private final PreferenceBinder activity;
	DialogSupplier(final PreferenceBinder activity) {
		this.activity = activity;
	}
}
