/*
 * Image supplier that decodes the platform's alert-dialog icon with the image view's resources
 * each time get is called, so every call returns a newly decoded Bitmap.
 */
package com.valnelin.sms.activity.prefs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import app.function.ImageSupplier;

/**
 * Stands in for a preview that could not be downloaded: a warning image.
 */
final class ThemeWarningImageLoader implements ImageSupplier<Bitmap> {

	private final ImageView imageView;

	ThemeWarningImageLoader(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public final Bitmap get() {
		return BitmapFactory.decodeResource(imageView.getResources(), android.R.drawable.ic_dialog_alert);
	}
}
