/*
 * Holds the single app-wide emoji provider, backed by an EmojiGallery. The first getInstance call
 * moves a recents file left by the separate emoji package into this app's files and offers to
 * uninstall that package. It then builds the gallery, applies the emoji theme preference and fills
 * emojiNames from both code tables.
 */
package com.valnelin.sms.emoji;

import app.verify.PackageVerifier;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.valnelin.app.DialogActivity;
import com.valnelin.sms.R;
import com.valnelin.sms.SmartSMSApplication;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.utils.IntentUtils;

import java.io.File;
import java.util.Map;

public final class EmojiStore
		extends EmojiProvider {
	
	private static EmojiStore instance;
	
	public static synchronized EmojiStore getInstance(Context context) {
		if (instance == null)
			instance = new EmojiStore(context);
		
		return instance;
	}
	
	/*
	 * non-static fields
	 */
	public final EmojiPicker emojiSource;
	
	private EmojiStore(Context context) {
		super(context);
		
		File filesDir = this.context.getFilesDir();
		
		/*
		 * move recents left by the former emoji package and offer to uninstall it
		 */
		File newRecents = new File(filesDir, "emoji_recs.pref");
		// Migration runs only while this app has no recents file of its own.
		if (!newRecents.exists()) {
			try {
				// Builds the same relative path under the old package, e.g. <root>/<pkg>/files
				// becomes <root>/com.valnelin.sms.emoji/files.
				String device = filesDir.getName();
				File parent = filesDir.getParentFile();
				parent = parent.getParentFile();
				
				File pathname = new File(parent, "com.valnelin.sms.emoji/" + device);
				File oldRecents = new File(pathname, "emoji_recs.pref");
				
				if (oldRecents.exists())
					oldRecents.renameTo(newRecents);
				
				// When this lookup throws NameNotFoundException, the catch below skips the
				// uninstall dialog.
				PackageVerifier.getPackageInfo(this.context.getPackageManager(), "com.valnelin.sms.emoji", 0);
				
				Intent uninstallIntent = IntentUtils.uninstallIntent("com.valnelin.sms.emoji");
				
				PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, uninstallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				String message = this.context.getString(R.string.ask_emoji_delete);
				Intent dialogIntent = DialogActivity.createIntent(this.context, message, pendingIntent);
				
				// Starting an activity from a context that is not an Activity requires the
				// new-task flag.
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.context.startActivity(dialogIntent);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		
		this.emojiSource = new EmojiGallery(this.context, SmartSMSApplication.encodedConfig);
		applyTheme();
		
		Map<String, String> page = emojiSource.getPage(1);
		// The iOS table goes in first, so where both tables share a key the KitKat value wins.
		this.emojiNames.putAll(page);
		
		page = emojiSource.getPage(0);
		this.emojiNames.putAll(page);
	}
	
	public void applyTheme() {
		AppPreferences settings = AppPreferences.getInstance();
		int themeId = settings.getIntPreference("emojiTheme");
		
		// Forces the tab bar and backspace bits on whatever is stored. For example, a stored 9
		// becomes 15, giving the system smiley page, KitKat images, tabs and backspace, while a
		// stored 0 becomes 6.
		themeId |= 6;
		emojiSource.setPage(themeId);
	}
	
	@Override
	protected Bitmap decodeEmoji(String key) {
		return emojiSource.loadBitmap(key);
	}
}
