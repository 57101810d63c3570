/*
 * Downloads a font pack as a zip and unpacks it into its own folder. startDownload builds the
 * source address and a cache file named after the folder, then starts the service. When the
 * download finishes, the inherited downloader calls onDownloaded. onDownloaded gets the folder
 * name back from that file name, writes each entry into the folder, deletes the zip, marks the
 * pack installed and sends a local broadcast.
 */
package com.valnelin.sms.service;

import android.content.Context;
import android.content.Intent;

import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.FontPackManager;
import com.valnelin.sms.fonts.StorageDirs;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.thread.DownloaderAsyncService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a font pack, a zip of .ttf files named after its folder, from the address in the
 * fontPacksAddress setting, and unpacks it into the pack's folder under the font packs directory.
 */
public final class DownloadFontPackService extends DownloaderAsyncService {

	public static void startDownload(Context context, String folderName) {
		// The stored address is joined directly to the folder name, so it must end with a slash.
		// The default address does.
		final String address = AppPreferences.getInstance().getStringPreferenceWithDefault("fontPacksAddress", "https://www.fontpacks.example/SmartSMS/");
		context.startService(new Intent(context, DownloadFontPackService.class)
				.putExtra("com.valnelin.DownloadService.EXTRA_DOWNLOAD_SOURCE", address + folderName + ".zip")
				.putExtra("com.valnelin.DownloadService.EXTRA_DOWNLOAD_TARGET", new File(context.getCacheDir(), folderName + ".zip").getAbsolutePath()));
	}

	@Override
	public void onDownloaded(URL source, File target) throws IOException {
		// This undoes the naming done in startDownload: a target of "Roboto.zip" gives the folder
		// "Roboto".
		final String folderName = target.getName().substring(0, target.getName().length() - ".zip".length());
		final File folder = new File(StorageDirs.getFontPacksDir(this), folderName);
		folder.mkdirs();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(target))) {
			final byte[] buffer = new byte[8192];
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (!entry.isDirectory()) {
					// Only the last part of each entry's name is kept, so every file lands
					// directly in the pack folder. A later entry with the same name overwrites an
					// earlier one.
					try (OutputStream output = new FileOutputStream(new File(folder, new File(entry.getName()).getName()))) {
						// read returns -1 at the end of the current entry, which ends this loop.
						// The next getNextEntry moves on to the next entry.
						for (int count; (count = zip.read(buffer)) > 0; ) {
							output.write(buffer, 0, count);
						}
					}
				}
			}
		} finally {
			// The cached zip is removed whether unpacking succeeded or threw.
			target.delete();
		}
		// This is reached only if unpacking threw nothing. A failed unpack leaves the pack not
		// installed and sends no broadcast.
		FontPackManager.getInstance(this).getFontPack(folderName).installed = true;
		MessageUtils.sendLocalBroadcast(this, new Intent("com.valnelin.sms.ACTION_INSTALLED_FONT_PACK_CHANGED"));
	}
}
