/*
 * Shows one swipeable page per theme. Each page shows two preview images that are downloaded once,
 * cached as PNG files and decoded at about half the screen width. The Apply menu item saves the
 * current page's theme if it is purchased or unlocked; otherwise it starts a purchase and marks
 * that theme as pending. Billing callbacks and the refresh action call refreshThemes, which
 * rebuilds the pages, clears pendingTheme and recomputes the menu.
 */
package com.valnelin.sms.activity.prefs;

import app.verify.PackageVerifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.valnelin.AndroidUtils;
import com.valnelin.app.SlidingTabActivity;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.iap.DonationBilling;
import com.valnelin.sms.R;
import com.valnelin.sms.SmartSMSApplication;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.activity.support.ImagePreviewActivity;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.StorageDirs;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.BitmapCache;
import com.valnelin.utils.BitmapLoader;
import com.valnelin.utils.PlatformCompat;
import app.common.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;

public final class ThemeChooserActivity extends SlidingTabActivity {
	
	public static final class ThemePageFragment extends Fragment {
		
		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The page index from the arguments selects the theme value. For example, the value
			// "Dark" gives the preview names "preview_dark_1" and "preview_dark_2".
			int fragmentIndex = getArguments().getInt("FragmentThemeIndex");
			
			View view = inflater.inflate(R.layout.view_theme_page, container, false);
			view.setTag(fragmentIndex);
			
			ThemeChooserActivity activity = (ThemeChooserActivity) getActivity();
			
			final String themeValue = activity.themeValues[fragmentIndex];
			
			String themeName1 = "preview_" + themeValue.toLowerCase() + "_1";
			String themeName2 = "preview_" + themeValue.toLowerCase() + "_2";
			
			ImageView preview1 = (ImageView) view.findViewById(R.id.preview1);
			ImageView preview2 = (ImageView) view.findViewById(R.id.preview2);
			
			activity.imageLoader.loadPreview(preview1, themeName1,
					view.findViewById(R.id.loading1));
			activity.imageLoader.loadPreview(preview2, themeName2,
					view.findViewById(R.id.loading2));
			
			activity.setPreviewClickListener(preview1, themeName1);
			activity.setPreviewClickListener(preview2, themeName2);
			
			return view;
		}
	}
	
	/**
	 * Memory-caches preview bitmaps keyed by preview name. fetchBitmap falls back to the disk
	 * cache, downloading first when the file is missing or stale.
	 */
	final class ThemeImageLoader extends BitmapCache<String> {

		private final File cacheDir = StorageDirs.getPreviewsDir(ThemeChooserActivity.this);

		@Override
		protected final Bitmap fetchBitmap(Context context, String cookie) {
			return decodeThemePreview(cookie);
		}

		public final void loadPreview(ImageView imageView, String themeName, View progress) {
			display(imageView, themeName,
					new ThemeWarningImageLoader(imageView),
					new ThemeImageLoadCallback(this, imageView, progress));
		}

		/**
		 * Maps a preview name to "<name>.png" in the previews directory. Both decoding and the
		 * full-size preview click use it.
		 */
		final File cachedFile(String themeName) {
			return new File(cacheDir, themeName + ".png");
		}

		private Bitmap decodeThemePreview(String themeName) {
			try {
				Point deviceSize = new Point();
				Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				PlatformCompat.getInstance().getRealSize(display, deviceSize);

				File cachedFile = cachedFile(themeName);

				// A cached file is deleted if it is older than thirty days or older than the app's
				// last update, which forces a fresh download below.
				if ( cachedFile.exists() ) {
					boolean delete = false;
					delete |= PackageVerifier.getModifiedTime(cachedFile) < MessageUtils.thirtyDaysAgoMillis();
					delete |= PackageVerifier.getModifiedTime(cachedFile) < AndroidUtils.getLastUpdateTime(ThemeChooserActivity.this);
					if ( delete ) {
						cachedFile.delete();
					}
				}

				if ( !cachedFile.exists() ) {
					// The base address comes from the "previewsAddress" preference, with a
					// built-in default, followed by the preview name and ".png".
					URL url = new URL(appSettings.getStringPreferenceWithDefault("previewsAddress", "https://www.previews.example/SmartSMS/") + themeName + ".png");
					InputStream stream = url.openConnection().getInputStream();
					OutputStream destination = new BufferedOutputStream(new FileOutputStream(cachedFile));
					// If copying fails, the output is closed and the partial file deleted so no
					// truncated PNG stays in the cache. The error is then rethrown to the outer
					// catch.
					try {
						FileUtils.copyStream(stream, destination);
						destination.close();
					} catch ( Throwable e ) {
						try { destination.close(); } catch ( Throwable ignoredClose ) {}
						cachedFile.delete();
						throw e;
					} finally {
						stream.close();
					}
				}
				
				BitmapLoader loader = new BitmapLoader();
				// Decodes to half the device's real width minus 10 pixels; for a screen 1080
				// pixels wide that is 530.
				loader.setWidth(deviceSize.x / 2 - 10).
				fromPath(cachedFile.getAbsolutePath());
				return loader.load();
			} catch ( Throwable ignored ) {}
			return null;
		}
	}
	
	String[] themeNames;
	String[] themeValues;

	ThemeImageLoader imageLoader;
	DonationBilling billing;
	
	AppPreferences appSettings = AppPreferences.getInstance();
	String pendingTheme = null;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Billing setup starts before super.onCreate, so billing exists before any superclass
		// setup or menu code can reach it.
		billing = new ThemePurchaseHelper(this);
		billing.startSetup();
		
		themeNames = getResources().getStringArray(R.array.themeEntries);
		themeValues = getResources().getStringArray(R.array.themeValues);
		// The theme is set before super.onCreate so that it applies to the inflated layout.
		setTheme(appSettings.getActivityTheme());
		super.onCreate(savedInstanceState);
		imageLoader = new ThemeImageLoader();
		
		setTitle(R.string.theme_title);
		setResult(RESULT_CANCELED);
	}

	@Override
	protected final int getLayoutResId() {
		return R.layout.activity_theme_chooser;
	}

	@Override
	protected final void initAfterCreate() {
		super.initAfterCreate();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected final void onPageSelected(int position) {
		super.onPageSelected(position);
		supportInvalidateOptionsMenu();
	}
	
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing gets the activity result first; only results it does not handle reach the
		// superclass.
		boolean interceptAction = billing.handleActivityResult(requestCode, resultCode, data);
		if ( !interceptAction ) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected final int getPageCount() {
		return themeNames.length;
	}

	@Override
	protected final CharSequence getPageTitle2(int position) {
		return themeNames[position];
	}
	
	@Override
	protected final Fragment createFragment(int pagePosition) {
		Bundle arguments = new Bundle();
		arguments.putInt("FragmentThemeIndex", pagePosition);
		return Fragment.instantiate(this, ThemePageFragment.class.getName(), arguments);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_theme, menu);
		return true;
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem applyButton = menu.findItem(R.id.menu_apply);
		
		int position = viewPager.getCurrentItem();
		String themeValue = themeValues[position];
		boolean unlocked = isThemeAvailable(themeValue);
		// While a purchase of the current page's theme is awaiting a response, the item shows the
		// wait text and is disabled. Otherwise it reads Apply for an available theme and Buy for a
		// locked one, and is enabled when the theme is available or billing is refreshing.
		if ( themeValue.equals(pendingTheme) ) {
			applyButton.setTitle(R.string.button_wait_response);
			applyButton.setEnabled(false);
		} else {
			applyButton.setTitle(unlocked ? R.string.menu_theme_apply : R.string.menu_purchase_buy);
			applyButton.setEnabled(unlocked || billing.refreshing);
		}
		
		return true;
	}
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		int itemId = item.getItemId();
		if ( itemId ==android.R.id.home ) {
			ActivityLauncher.exitToConversations(this);
		} else if ( itemId == R.id.menu_apply ) {
			int position = viewPager.getCurrentItem();
			final String themeValue = themeValues[position];
			int themeId = MessageUtils.getStyleId(this, themeValue);
			// A theme value without a style id (zero or below) throws, so themeValues must match
			// defined styles.
			if ( themeId > 0 ) {
				if ( isThemeAvailable(themeValue) ) {
					// Saves the value under activityTheme in the "Preferences" store and loads it
					// right away, then asks whether to reset.
					appSettings.getPreferences("Preferences").newEditor().
						putString("activityTheme", themeValue).
					apply();
					appSettings.loadActivityTheme(themeValue);
					StyledDialogBuilder.yesNoDialog(this).setMessageRes(R.string.pref_ask_reset_theme).
						setPositiveListener(new ThemeResetListener(this)).
						setNegativeListener(new ThemeCancelListener(this)).
					show2();
					setResult(2);
				} else {
					// Marking the theme pending before the purchase call makes the rebuilt menu
					// show the wait state at once.
					pendingTheme = themeValue;
					supportInvalidateOptionsMenu();
					billing.purchase(themeValue);
				}
			} else {
				throw new RuntimeException("Theme not defined");
			}
		} else if ( itemId == R.id.menu_refresh ) {
			// Cached preview files are deleted and the memory cache cleared off the main thread.
			// refreshThemes then runs on the main thread, and the rebuilt pages download their
			// previews again.
			new AsyncTask<Object, Object,Object>() {
				@Override
				protected final Object doInBackground(Object... params) {
					File path = StorageDirs.getPreviewsDir(ThemeChooserActivity.this);
					
					File[] images = path.listFiles();
					for ( File image : images ) {
						image.delete();
					}
					imageLoader.clearMemory();
					return null;
				}
				@Override
				protected final void onPostExecute(Object result) {
					refreshThemes();
				}
			}.execute();
		} else {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}
	
	@Override
	protected final void onDestroy() {
		billing.dispose();
		imageLoader.clearMemory();
		super.onDestroy();
	}
	
	private boolean isThemeAvailable(String theme) {
		// A theme counts as available if billing reports it purchased or MessageUtils reports it
		// unlocked.
		return billing.isPurchased(theme) || MessageUtils.isThemeUnlocked(this, theme);
	}
	
	final void refreshThemes() {
		// A new adapter recreates every page fragment. The previous position is re-selected,
		// capped at the new page count.
		int position = viewPager.getCurrentItem();
		viewPager.setAdapter(new SlidingPagerAdapter());
		viewPager.setCurrentItem(Math.min(position, viewPager.getAdapter().getCount()));
		pendingTheme = null;
		supportInvalidateOptionsMenu();
	}
	
	final void setPreviewClickListener(ImageView imageView, final String themeName) {
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Opens the preview's cached PNG file in ImagePreviewActivity with a scale-up
				// animation from the tapped view.
				Uri cachedImage = Uri.fromFile(imageLoader.cachedFile(themeName));
				Intent preview = new Intent(ThemeChooserActivity.this, ImagePreviewActivity.class);
				preview.setData(cachedImage);
				AndroidUtils.startActivityWithScaleUp(ThemeChooserActivity.this, v, preview);
			}
		});
	}
	
	/**
	 * Every callback overridden here runs the superclass handling first and then calls
	 * refreshThemes, so the pages and the Apply item reflect the latest purchase state. A
	 * successful purchase is also shown in a toast and recorded with the app's purchase manager.
	 */
	private final class ThemePurchaseHelper extends DonationBilling {

		ThemePurchaseHelper(Activity activity) {
			super(activity, SmartSMSApplication.encodedConfig);
		}

		@Override
		public final void onRefreshStarted() {
			super.onRefreshStarted();	
			refreshThemes();
		}
		@Override
		public final void onPurchaseAccepted() {
			super.onPurchaseAccepted();
			refreshThemes();
		}
		@Override
		protected final void onProductsUpdated(Collection<String> products) {
			super.onProductsUpdated(products);
			refreshThemes();
		}
		@Override
		public final void onPurchaseSuccess(String productId) {
			super.onPurchaseSuccess(productId);
			Toast.makeText(activity, R.string.purchase_ok, Toast.LENGTH_SHORT).show();
			SmartSMSApplication.getInstance().iapManager.recordPurchase(productId);
			refreshThemes();
		}
		@Override
		public final void onRetry() {
			super.onRetry();
			refreshThemes();
		}
	}
}
