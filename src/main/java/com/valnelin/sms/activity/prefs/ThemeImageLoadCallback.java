/*
 * Image load callback that hides the progress view it was given when called; it ignores the theme
 * name it receives.
 */
package com.valnelin.sms.activity.prefs;

import android.view.View;
import android.widget.ImageView;

import app.function.ImageLoadCallback;

import com.valnelin.utils.BitmapCache;

/**
 * Hides the page's loading indicator once its preview is shown, whether it was downloaded, read
 * from the cache or replaced by the warning image.
 */
final class ThemeImageLoadCallback implements ImageLoadCallback<String> {

	private final View progress;

	ThemeImageLoadCallback(BitmapCache<String> loader, ImageView imageView, View progress) {
		this.progress = progress;
	}

	@Override
	public final void accept(String themeName) {
		// GONE rather than INVISIBLE, so the indicator also stops taking layout space.
		progress.setVisibility(View.GONE);
	}
}
