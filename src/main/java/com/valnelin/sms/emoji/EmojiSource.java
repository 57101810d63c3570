/*
 * Declares a source of emoji: its unique names as a lazy sequence, and a bitmap for each name.
 */
package com.valnelin.sms.emoji;

import android.graphics.Bitmap;

import app.lazy.Seq;

public interface EmojiSource {
	
	public Seq<String> getUniqueNames();
	
	public Bitmap getEmoji(String key);
	
}
