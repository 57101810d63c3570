/*
 * Draws tiles of a solid color with white, centered text, taking font size, tile size and color
 * palette from resources. The color is picked from the tag's hash, so equal tags get equal colors.
 * One Canvas, TextPaint and Rect are reused on every call, which is why both drawing methods are
 * synchronized.
 */
package com.valnelin.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.valnelin.R;

public final class LetterTileProvider {

    private final TextPaint textPaint;
    private final int[] colors;
    private final int fontSize;
    private final Rect bounds;
    private final android.graphics.Canvas canvas;

    public final int tileSize;

    public LetterTileProvider(Context context) {
        this(context.getResources());
    }

    private LetterTileProvider(Resources res) {
        this(
                res.getDimensionPixelSize(R.dimen.tile_letter_font_size),
                res.getDimensionPixelSize(R.dimen.letter_tile_size),
                res.getIntArray(R.array.letter_tile_colors)
        );
    }

    private LetterTileProvider(
            final int fontSize,
            final int tileSize,
            final int... colors
    ) {
        this.colors = colors;
        this.textPaint = new TextPaint();
        this.textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setAntiAlias(true);
        this.fontSize = fontSize;
        this.bounds = new Rect();
        this.canvas = new Canvas();
        this.tileSize = tileSize;
    }

    public final synchronized Bitmap createTile(CharSequence title, Object tag, int width, int height) {
        // The remainder is taken before Math.abs, which keeps the index within the palette: a hash
        // of -7 with 5 colors gives -7 % 5 = -2, so index 2. tag must be non-null and the palette
        // non-empty.
        final int tagHash = tag.hashCode();
        final int colorIndex = Math.abs(tagHash % colors.length);
        final int color = colors[colorIndex];
        return drawTile(title, color, width, height);
    }

    private synchronized Bitmap drawTile(CharSequence title, int color, int width, int height) {
        final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = this.canvas;

        canvas.setBitmap(output);
        canvas.drawColor(color);

        final TextPaint textPaint = this.textPaint;
        textPaint.setTextSize(fontSize);

        final Rect bounds = this.bounds;
        textPaint.getTextBounds(title.toString(), 0, title.length(), bounds);

        // x is the middle because the paint centers text; the baseline sits half the text height
        // below the middle, so a 100 px tile with 40 px tall text gets baseline 70.
        canvas.drawText(title, 0, title.length(), width / 2,
                height / 2 + (bounds.bottom - bounds.top) / 2, textPaint);

        return output;
    }
}
