/*
 * Writes the recent emoji list to the private file emoji_recs.pref on its own thread, replacing
 * the old contents. The file starts with the getKitKatFlag header, followed by one name and
 * priority per line, the format EmojiGallery reads back.
 */
package com.valnelin.sms.emoji;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

final class EmojiSaveTask
		extends Thread {
	
	final EmojiGallery gallery;
	
	EmojiSaveTask(EmojiGallery gallery) {
		super();
		
		this.gallery = gallery;
	}
	
	@Override
	public void run() {
		// String literals are interned, so every save task locks the same object and saves never
		// interleave.
		synchronized ("emoji_recs.pref") {
			String EOL = "\n";
			
			try {
				FileOutputStream outputStream = gallery.context.openFileOutput("emoji_recs.pref", Context.MODE_PRIVATE);
				
				BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
				
				fileWriter.write(EmojiGallery.getKitKatFlag() + EOL);
				
				String[] map = gallery.recentStore.getKeys();
				for (String key : map)
					fileWriter.write(key + " " + gallery.recentStore.cache.getPriority(key) + EOL);
				
				fileWriter.flush();
				fileWriter.close();
				
				gallery.recentsChanged = false;
			} catch (Exception e) {
			}
		}
	}
}
