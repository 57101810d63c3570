/*
 * Rebuilds the external font list from .ttf files. It searches the installed font packs folder and
 * then the whole external storage tree, replaces the manager's external fonts with what it found,
 * and saves them to preferences. isScanning is set by startScan and cleared when the list is
 * replaced, so callers can tell when a scan is running.
 */
package com.valnelin.sms.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.FontPackManager;
import com.valnelin.sms.fonts.StorageDirs;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Finds the .ttf fonts in the installed font packs and on the storage, makes them the external
 * fonts the font settings offer, stores the list and announces the change.
 */
public final class ExternalFontScannerService extends IntentService {

	/**
	 * This is volatile because the UI thread reads it while the service's worker thread clears it.
	 */
	public static volatile boolean isScanning;

	public ExternalFontScannerService() {
		super(ExternalFontScannerService.class.getSimpleName());
	}

	public static void startScan(Context context) {
		// The flag is set before the service starts, so it already reads true when startScan
		// returns.
		isScanning = true;
		context.startService(new Intent(context, ExternalFontScannerService.class));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Collection<FontPackManager.ExternalFont> fonts = new LinkedList<FontPackManager.ExternalFont>();
		scan(StorageDirs.getFontPacksDir(this), fonts);
		scan(Environment.getExternalStorageDirectory(), fonts);
		final FontPackManager manager = FontPackManager.getInstance(this);
		manager.clearExternalFonts();
		manager.addExternalFonts(fonts);
		AppPreferences.getInstance().replaceExternalFonts(manager);
		// The flag is cleared before the broadcast, so receivers that check it see the scan as
		// finished.
		isScanning = false;
		MessageUtils.sendLocalBroadcast(this, new Intent("com.valnelin.sms.ACTION_FONT_SCANNER_FONTS_LIST_CHANGED"));
	}

	private static void scan(File directory, Collection<FontPackManager.ExternalFont> fonts) {
		// Folders that cannot be listed give null and are skipped. Subfolders are searched by
		// recursion, one level per folder depth.
		final File[] files = FileUtils.listFiles(directory);
		if (files != null) {
			for (File file : files) {
				final String name = file.getName();
				if (file.isDirectory()) {
					scan(file, fonts);
				} else if (name.endsWith(".ttf")) {
					// The match is case-sensitive, and the display name drops the four-character
					// extension: "Serif.ttf" becomes "Serif".
					fonts.add(new FontPackManager.ExternalFont(file.getAbsolutePath(), name.substring(0, name.length() - 4)));
				}
			}
		}
	}
}
