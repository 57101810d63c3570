/*
 * Builds the emoji picker popup and serves emoji bitmaps and code tables for it. Mode bits choose
 * the layout: bit 1 adds a system smiley page, bit 2 a tab bar, bits 2 and 4 together a backspace
 * button, and bit 8 the KitKat image set instead of the iOS one. Bitmaps go through a cache that
 * reads the expansion zip. Recently picked emoji are read from a private file on a background
 * thread and written back by EmojiSaveTask on refresh.
 */
package com.valnelin.sms.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TabHost;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.viewpagerindicator.CirclePageIndicator;
import com.valnelin.expansion.ExpansionHelper;
import com.valnelin.expansion.XAPKDownloaderActivity;
import com.valnelin.sms.R;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.BitmapCache;
import com.valnelin.utils.BitmapLoader;
import com.valnelin.utils.PlatformCompat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;

public final class EmojiGallery implements EmojiPicker {

	/**
	 * EmojiSaveTask writes this as the first line of the recents file, and loading compares
	 * against it, so a file with any other first line is not read.
	 */
	public static int getKitKatFlag() {
		return 8;
	}

	static final XAPKDownloaderActivity.ExpansionFile expansionCallback = new XAPKDownloaderActivity.ExpansionFile();
	final Context context;
	final BitmapCache<String> bitmapCache;

	final EmojiImageNames recentStore;
	private final EmojiTable kitKatMap;
	private final EmojiTable iosMap;

	ListAdapter adapter;
	AdapterView.OnItemClickListener itemClickListener, trackingClickListener;
	View.OnClickListener backspaceListener;

	ViewPager emojiPager;

	/**
	 * Guards the lazy opening of expansionFile and the initial recents load.
	 */
	final Object lock = new Object();
	ZipResourceFile expansionFile;

	/**
	 * Set on each tracked pick and cleared only after a successful save, so refresh writes only
	 * when there are unsaved picks.
	 */
	boolean recentsChanged = false;
	int mode = 2;

	public EmojiGallery(Context context, final String expansionId) {
		this.context = context;
		this.bitmapCache = new BitmapCache<String>() {
			@Override
			protected Bitmap fetchBitmap(Context ctx, String key) {
				if (!ExpansionHelper.isDelivered(EmojiGallery.this.context, EmojiGallery.expansionCallback)) {
					return BitmapFactory.decodeResource(EmojiGallery.this.context.getResources(), R.drawable.ic_action_help);
				} else {
					// mode flag 8 selects the KitKat emoji set
					String dir = (EmojiGallery.this.mode & 8) == 8 ? "emojis" + "/kitkat" : "emojis" + "/ios";
					// For example, a key k in KitKat mode becomes the zip entry emojis/kitkat/k.
					String resId = dir + "/" + key;
					BitmapLoader bitmapLoader = new BitmapLoader();
					bitmapLoader.decoder = new EmojiBitmapLoader(EmojiGallery.this, (resId));
					return bitmapLoader.load();
				}
			}
		};

		this.recentStore = new EmojiImageNames();
		this.kitKatMap = new UnicodeEmojiTable(recentStore);
		this.iosMap = new EmojiIosSource(recentStore);

		new Thread() {
			@Override
			public void run() {
				// Holding the lock keeps bitmap decodes from opening the expansion file until the
				// recents have been read.
				synchronized (lock) {
					try {
						// A missing file throws here, and the outer catch ends the thread without
						// loading anything.
						FileInputStream inputStream = context.openFileInput("emoji_recs.pref");

						BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
						String firstLine = buffer.readLine();
						if (firstLine != null) {
							try {
								int version = Integer.parseInt(firstLine);
								// Any other number leaves the file on disk unread; a non-number or
								// a malformed line lands in the catch below.
								if (version == EmojiGallery.getKitKatFlag()) {
									String line;
									while ((line = buffer.readLine()) != null) {
										// Each line holds a name and an integer priority separated
										// by whitespace, as EmojiSaveTask writes them.
										String[] token = MessageUtils.WHITESPACE_PATTERN.split(line);
										recentStore.addEntry(token[0], Integer.parseInt(token[1]));
									}

									buffer.close();
									return;
								}
							} catch (Exception e) {
								/*
								 * corrupted record
								 */
								buffer.close();
								// Lines read before the failure stay in recentStore even though
								// the file is deleted.
								context.getFileStreamPath("emoji_recs.pref").delete();
							}
						}
					} catch (Exception e) {
						return;
					}
				}
			}
		}.start();

		ExpansionHelper.isDelivered(context, EmojiGallery.expansionCallback);
		// Requests the expansion download under the given id; fetchBitmap returns the help icon
		// until it is delivered.
		ExpansionHelper.ensureDownloaded(context, expansionId, EmojiGallery.expansionCallback);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void setItemClickListener(AdapterView.OnItemClickListener l) {
		this.itemClickListener = l;
	}

	@Override
	public void setPickListener(final AdapterView.OnItemClickListener l) {
		// Precondition: getView must have run so emojiPager is set. Each pick is added to
		// recents, marked for saving and shown in the pager before the caller's listener runs.
		this.trackingClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				String emoji = (String) adapterView.getItemAtPosition(position);
				recentStore.addEntry(emoji, 0);
				recentsChanged = true;
				emojiPager.getAdapter().notifyDataSetChanged();
				l.onItemClick(adapterView, view, position, id);
			}
		};
	}

	@Override
	public void setClickListener(View.OnClickListener l) {
		this.backspaceListener = l;
	}

	@Override
	public void setPage(int id) {
		// Only mode changes here. Views already built keep their layout until getView runs again.
		this.mode = id;
		// Cached bitmaps are keyed by name alone, so they must be dropped for the next load to
		// read from the newly chosen set's directory.
		this.bitmapCache.clearMemory();
	}

	@Override
	public void refresh() {
		if (recentsChanged) {
			// The save runs on its own thread; if writing fails the flag stays set, so the next
			// refresh tries again.
			new EmojiSaveTask(this).start();
		}
	}

	@Override
	public Map<String, String> getPage(int page) {
		switch (page) {
		case 0:
			// Page 0 is the KitKat table and page 1 the iOS table; any other page yields null.
			return kitKatMap.encodeMap;
		case 1:
			return iosMap.encodeMap;
		default:
			return null;
		}
	}

	@Override
	public String translate(String emoji) {
		// Decoding always uses the iOS table whatever the mode; an emoji missing from it yields
		// null.
		String replacement = iosMap.decodeMap.get(emoji);
		return replacement;
	}

	@Override
	public Bitmap loadBitmap(String key) {
		return bitmapCache.load(context, key);
	}

	@Override
	public int getPageCount() {
		// Returns the emoji_gallery_height dimension in pixels, truncated to int.
		return (int) context.getResources().getDimension(R.dimen.emoji_gallery_height);
	}

	private void putPage(int[] map, int p, int value) {
		// Positions are numbered as if the system smiley page were present, and adjustIndex shifts
		// them down when it is absent.
		map[adjustIndex(p)] = value;
	}

	int adjustIndex(int page) {

		// With bit 1 set, indices pass through unchanged; otherwise every index above 0 drops by
		// one. Example: adjustIndex(7) is 7 with bit 1 and 6 without.
		if ((mode & 1) == 1) {
			return page;
		} else {
			return (page > 0) ? page - 1 : page;
		}
	}

	private final class EmojiGridAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		private String[] emojis;

		EmojiGridAdapter(String[] emojis) {
			this.inflater = LayoutInflater.from(EmojiGallery.this.context);
			this.emojis = emojis;
		}

		@Override
		public int getCount() {
			return emojis.length;
		}

		@Override
		public Object getItem(int position) {
			return emojis[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ImageView imageView = (ImageView) (view != null ? view : inflater.inflate(R.layout.emoji_item, parent, false));
			bitmapCache.display(imageView, emojis[position]);

			return imageView;
		}
	}

	private final class EmojiPagerAdapter extends PagerAdapter {

		/**
		 * Maps each instantiated position to its page, so destroyItem and isViewFromObject can
		 * find the page from the Integer key returned as the page object.
		 */
		private final SparseArray<View> views = new SparseArray<View>();
		private final LayoutInflater inflater;

		private EmojiPagerAdapter() {
			this.inflater = LayoutInflater.from(EmojiGallery.this.context);
		}

		@Override
		public Object instantiateItem(ViewGroup parent, int position) {
			View page = inflater.inflate(R.layout.gridview, parent, false);
			views.put(position, page);

			GridView gridView = (GridView) page;

			// without the system smiley page, every page after the recents shifts by one
			int category;
			// Example: without bit 1, position 1 becomes category 2 (faces) and position 5 becomes
			// category 6 (symbols).
			if ((mode & 1) != 1 && position > 0) {
				category = position + 1;
			} else {
				category = position;
			}

			ListAdapter adapter = null;
			// Category 1 uses the caller's adapter and the plain item listener, so picks there are
			// not added to recents.
			if (category == 1) {
				adapter = EmojiGallery.this.adapter;
			} else {
				String[] array = null;

				switch (category) {
				case 0:
					String[] recent = recentStore.getKeys();
					array = new String[recent.length];

					// Copies the keys in reverse, so the last key getKeys returns is shown first.
					for (int i = recent.length - 1, j = 0; i >= 0; i--) {
						array[j++] = recent[i];
					}

					break;
				case 2:
					array = recentStore.faces;
					break;
				case 3:
					array = recentStore.places;
					break;
				case 4:
					array = recentStore.animals;
					break;
				case 5:
					array = recentStore.objects;
					break;
				case 6:
					array = recentStore.symbols;
					break;
				}

				adapter = new EmojiGridAdapter(array);
			}

			gridView.setNumColumns(GridView.AUTO_FIT);
			gridView.setAdapter(adapter);

			AdapterView.OnItemClickListener l = (category == 1) ? itemClickListener : trackingClickListener;
			gridView.setOnItemClickListener(l);

			parent.addView(page);
			return position;
		}

		@Override
		public void destroyItem(ViewGroup parent, int position, Object object) {
			int key = ((Integer) object).intValue();
			View page = views.get(key);
			views.remove(key);

			parent.removeView(page);
		}

		@Override
		public int getCount() {
			// Seven pages with bit 1 set, six without.
			return adjustIndex(7);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			int key = ((Integer) object).intValue();
			return views.get(key) == view;
		}
	}

	@Override
	public View getView() {
		View popup = LayoutInflater.from(context).inflate(R.layout.emoji_popup, null);

		this.emojiPager = (ViewPager) popup.findViewById(R.id.emojiPager);
		emojiPager.setAdapter(new EmojiPagerAdapter());

		final CirclePageIndicator emojiIndicator = (CirclePageIndicator) popup.findViewById(R.id.emojiIndicator);

		// With bit 2, the pager is driven by a tab bar whose tabs match the pager positions one to
		// one; otherwise a circle indicator follows the pager and the tab bar is hidden.
		if ((mode & 2) == 2) {
			emojiPager.setAdapter(new EmojiPagerAdapter());

			final TabHost tabHost = (TabHost) popup.findViewById(android.R.id.tabhost);
			tabHost.setup();

			int[] ids = new int[adjustIndex(7)];

			// Each id and icon is stored at adjustIndex(position), so the arrays line up with the
			// pager positions.
			putPage(ids, 0, R.id.emojiRecent);

			// The guard is needed because without bit 1, position 1 would map to index 0 and
			// overwrite the recents entry.
			if ((mode & 1) == 1)
				putPage(ids, 1, R.id.emojiSyssmile);

			putPage(ids, 2, R.id.emojiSmile);
			putPage(ids, 3, R.id.emojiCar);
			putPage(ids, 4, R.id.emojiFlower);
			putPage(ids, 5, R.id.emojiRing);
			putPage(ids, 6, R.id.emojiSymbol);

			int[] icons = new int[adjustIndex(7)];

			putPage(icons, 0, R.drawable.ic_emoji_recent_light);
			if ((mode & 1) == 1)
				putPage(icons, 1, R.drawable.tab_syssmile);
			putPage(icons, 2, R.drawable.ic_emoji_people_light);
			putPage(icons, 3, R.drawable.ic_emoji_places_light);
			putPage(icons, 4, R.drawable.ic_emoji_nature_light);
			putPage(icons, 5, R.drawable.ic_emoji_objects_light);
			putPage(icons, 6, R.drawable.ic_emoji_symbols_light);

			// The two listeners each move the other view, keeping tab and page in step in both
			// directions.
			emojiPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

				@Override
				public void onPageSelected(int pos) {
					tabHost.setCurrentTab(pos);
				}
			});

			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					int p = tabHost.getCurrentTab();
					emojiPager.setCurrentItem(p, true);
				}
			});

			View backButton = popup.findViewById(R.id.emojiBackSpace);

			// The backspace button shows only when a listener is set and bits 2 and 4 are both on.
			if (backspaceListener != null && (mode & 6) == 6)
				backButton.setOnClickListener(backspaceListener);
			else
				backButton.setVisibility(View.GONE);

			for (int j = 0; j < ids.length; j++) {
				final TabHost.TabSpec spec = tabHost.newTabSpec("TAB" + Integer.toString(j));

				spec.setContent(ids[j]);

				Drawable drawable = PlatformCompat.getInstance().getDrawableCompat(context, icons[j]);
				spec.setIndicator(null, drawable);

				tabHost.addTab(spec);
			}

			// Opens on recents when any are stored, otherwise on the next page.
			tabHost.setCurrentTab((recentStore.cache.size > 0) ? 0 : 1);
			emojiIndicator.setVisibility(View.GONE);
		} else {
			emojiIndicator.setViewPager(emojiPager);

			View tabWidget = popup.findViewById(android.R.id.tabs);
			tabWidget.setVisibility(View.GONE);

			int page = (recentStore.getKeys().length > 0) ? 0 : 1;
			emojiPager.setCurrentItem(page, false);
		}

		return popup;
	}
}
