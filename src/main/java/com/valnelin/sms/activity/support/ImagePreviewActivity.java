/*
 * Full-screen preview of one image: the content URI arrives as the intent data, an AsyncTask
 * decodes it off the main thread scaled to the display, and the bitmap is set on the layout's
 * loadable image view. Going back plays a zoom-out exit animation.
 */
package com.valnelin.sms.activity.support;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.valnelin.sms.R;
import com.valnelin.sms.activity.core.ThemedBaseActivity;
import com.valnelin.utils.BitmapLoader;
import com.valnelin.views.LoadableImageView;

public final class ImagePreviewActivity extends ThemedBaseActivity
{
	/* override */ protected final int getThemeId( )
	{
		return R.style.Theme_Smart_NoActionBar;
	}
	/* override */ protected final void initBeforeCreate( )
	{
		// The no-title and full-screen window settings come before the base setup, because window
		// features must be requested before content is added.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.initBeforeCreate();
	}
	/* override */ protected final void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);

		AsyncTask<Uri, ?, Bitmap> loader = new AsyncTask<Uri, Object, Bitmap>() {
			/* override */protected final Bitmap doInBackground(Uri[] params) {
				BitmapLoader bitmapLoader = new BitmapLoader();
				// Only params[0] is read, which is the URI passed to execute below; sizing the
				// loader to the display resources decodes large photos smaller.
				bitmapLoader.resizeToDisplay(getResources()).fromContent(getContentResolver(), params[0]);
				return bitmapLoader.load();
			}

			/* override */ protected final void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				LoadableImageView imageCanvas = (LoadableImageView) findViewById(R.id.loadableImageView);
				// onPostExecute runs on the main thread after doInBackground, so touching the view
				// here is allowed.
				imageCanvas.setImageBitmap(result);
			}
		};
		Uri fullPhotoUri = getIntent().getData();
		loader.execute(fullPhotoUri);

	}
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		// Called after super so the zoom-out applies to the closing transition; 0 means no enter
		// animation for the screen below.
		overridePendingTransition(0, R.anim.zoom_out);
	}

	/* override */ public final boolean onCreatePanelMenu( int featureId, Menu menu )
	{
		// Returning false means no panel menu is shown for any feature.
		return false;
	}
}
