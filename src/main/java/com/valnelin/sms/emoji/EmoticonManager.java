/*
 * Process-wide holder, created on the first getInstance call, that lazily builds an
 * EmoticonGallery and an EmojiStore. It uses both to turn plain text into a Spannable with emoji
 * images. The Context from the first call is kept for the instance's lifetime, and later calls
 * ignore theirs.
 */
package com.valnelin.sms.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

public final class EmoticonManager {

    private static EmoticonManager instance;

    public static EmoticonManager getInstance(Context context) {
        if (instance == null) {
            instance = new EmoticonManager(context);
        }
        return instance;
    }

    private final Context context;

    private EmoticonGallery loader;
    private EmojiStore emoticonList;

    private EmoticonManager(Context context) {
        this.context = context;
    }

    public final EmoticonGallery getLoader() {
        if (loader == null) {
            loader = new EmoticonGallery(context);
        }
        return loader;
    }

    public final EmojiStore getEmoticonList() {
        if (emoticonList == null) {
            emoticonList = EmojiStore.getInstance(context);
        }
        return emoticonList;
    }

    /**
     * Picks an image size from the view's text size, truncated to int: below 14 gives 16, below 20
     * gives 24, below 28 gives 32, below 40 gives 48, else 64. A size of 18.7 becomes 18 and
     * yields 24. The gallery inserts first, then the emoji store, on the same builder. Null text
     * returns null.
     */
    public final Spannable applyEmoticons(TextView toView, String text) {
        SpannableStringBuilder spannable = null;
        if (text != null) {
            spannable = new SpannableStringBuilder(text);

            int textSize = (int) toView.getTextSize();
            int emojiSize;
            if (textSize < 14) {
                emojiSize = 16;
            } else if (textSize < 20) {
                emojiSize = 24;
            } else if (textSize < 28) {
                emojiSize = 32;
            } else if (textSize < 40) {
                emojiSize = 48;
            } else {
                emojiSize = 64;
            }

            EmoticonGallery emoticonGallery = getLoader();
            if (emoticonGallery != null) {
                emoticonGallery.insertEmojis(spannable, emojiSize);
            }

            EmojiStore emojiList = getEmoticonList();
            if (emojiList != null) {
                emojiList.insertEmojis(spannable, emojiSize);
            }
        }
        return spannable;
    }

}
