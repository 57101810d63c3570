/*
 * Turns text emoticons such as :-) into themed drawable images. A static table maps each drawable
 * base name to the text forms it replaces. Each insertEmojis call checks the emoticonsTheme
 * preference, and when it differs from the last theme built, emojiNames is refilled so every text
 * form points at the base name with the theme number appended. decodeEmoji then loads the drawable
 * with that name.
 */
package com.valnelin.sms.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;

import com.valnelin.sms.R;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.utils.BitmapLoader;

import java.util.HashMap;
import java.util.Map;

public final class EmoticonGallery
		extends EmojiProvider {
	
	private final AppPreferences settings = AppPreferences.getInstance();
	private int theme;
	
	private static final Map<String, String[]> emoticonMap;
	
	public EmoticonGallery(Context context) {
		super(context);
	}
	
	static {
		emoticonMap = new HashMap<String, String[]>();
		
		putEmoticon("emo_im_happy", ":-)", ":)");
		putEmoticon("emo_im_sad", ":-(", ":(");
		putEmoticon("emo_im_winking", ";-)", ";)");
		putEmoticon("emo_im_tongue_sticking_out", ":-P", ":P");
		putEmoticon("emo_im_surprised", "=-O");
		putEmoticon("emo_im_kissing", ":-*", ":*");
		putEmoticon("emo_im_yelling", ":O");
		putEmoticon("emo_im_cool", "B-)");
		putEmoticon("emo_im_money_mouth", ":-$");
		putEmoticon("emo_im_foot_in_mouth", ":-!");
		putEmoticon("emo_im_embarrassed", ":-[");
		putEmoticon("emo_im_angel", "O:-)");
		putEmoticon("emo_im_undecided", ":-\\");
		putEmoticon("emo_im_crying", ":'(", ";-(");
		putEmoticon("emo_im_lips_are_sealed", ":-X");
		putEmoticon("emo_im_laughing", ":-D");
		putEmoticon("emo_im_wtf", "o_O");
	}
	
	@Override
	public void insertEmojis(Spannable text, int lineSize) {
		
		int newTheme = settings.getIntPreference("emoticonsTheme");
		
		if (theme != newTheme) {
			this.theme = newTheme;
			buildMaps();
		}
		
		super.insertEmojis(text, lineSize);
	}
	
	private void buildMaps() {
		
		String[] emoticons = getResources().getStringArray(R.array.emoticonsStrings);
		
		int theme = this.theme;
		
		for (String s : emoticons) {
			// Only names listed in the emoticonsStrings array are mapped; each text form
			// overwrites its entry from the previous theme.
			for (String e : emoticonMap.get(s)) {
				// Example: with theme 2, both :-) and :) map to emo_im_happy_2.
				emojiNames.put(e, s + "_" + theme);
			}
		}
	}
	
	@Override
	protected Bitmap decodeEmoji(String key) {
		// getIdentifier returns 0 when no drawable has that name.
		int id = getResources().getIdentifier(key, "drawable", context.getPackageName());
		Bitmap decodeResource = new BitmapLoader().fromResource(getResources(), id).load();
		return decodeResource;
	}
	
	private static void putEmoticon(String key, String... values) {
		emoticonMap.put(key, values);
	}
}
