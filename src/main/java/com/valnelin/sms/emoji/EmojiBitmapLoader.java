/*
 * Decodes one emoji bitmap from the app's expansion zip for a BitmapLoader. The first decode on a
 * gallery opens the zip, after searching the external OBB directory for the main expansion file.
 * It stores the zip on the gallery, so every later loader reuses it, and gallery.lock guards that
 * one-time open. Each call then streams the entry at its path and decodes it with the options it
 * was given.
 */
package com.valnelin.sms.emoji;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.valnelin.utils.BitmapLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class EmojiBitmapLoader
		implements BitmapLoader.Decoder {
	
	final EmojiGallery gallery;
	final String path;
	
	EmojiBitmapLoader(EmojiGallery gallery, String path) {
		this.gallery = gallery;
		this.path = path;
	}
	
	@Override
	public Bitmap decode(BitmapFactory.Options options) throws IOException {
		
		// This is the same lock the gallery's recents loader holds, so a first decode waits until
		// the recents have been read.
		synchronized (gallery.lock) {
			if (gallery.expansionFile == null) {
				String packageName = gallery.context.getPackageName();
				List<String> files = new ArrayList<String>();
				
				// look for the main expansion file in the OBB directory
				if (Environment.getExternalStorageState().equals("mounted")) {
					File root = Environment.getExternalStorageDirectory();
					File obbDir = new File(root.toString() + "/Android/obb/" + packageName);
					if (obbDir.exists()) {
						String mainFile = obbDir + File.separator + "main.134." + packageName + ".obb";
						if (new File(mainFile).isFile())
							files.add(mainFile);
					}
				}
				
				String[] paths = new String[files.size()];
				files.toArray(paths);
				gallery.expansionFile = APKExpansionSupport.getResourceZipFile(paths);
			}
		}
		
		InputStream inputStream = gallery.expansionFile.getInputStream(path);
		try {
			return BitmapFactory.decodeStream(inputStream, null, options);
		} finally {
			inputStream.close();
		}
	}
}
