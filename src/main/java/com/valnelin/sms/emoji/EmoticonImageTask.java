/*
 * Supplies one emoticon bitmap for an adapter position. When get() runs, it takes the name at that
 * position from the adapter and asks the adapter's source for its image.
 */
package com.valnelin.sms.emoji;

import android.graphics.Bitmap;

import app.function.ImageSupplier;

final class EmoticonImageTask implements ImageSupplier<Bitmap> {

    private final EmoticonPopup.EmoticonAdapter adapter;
    private final int position;

    @Override
    public final Bitmap get() {
        EmoticonPopup.EmoticonAdapter emoticonAdapter = adapter;
        int index = position;
        return emoticonAdapter.source.getEmoji(emoticonAdapter.getEmoticon(index));
    }

    EmoticonImageTask(EmoticonPopup.EmoticonAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
}
