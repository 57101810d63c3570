/*
 * Draws a pie of labelled slices. addItem appends a slice and adds its value to totalValue. onDraw
 * gives each slice an angle proportional to its value, going clockwise from the top, then writes
 * the current slice's label at the centre.
 */
package com.valnelin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie of labelled slices, each sized by its share of totalValue; the label of the current
 * slice is written in the middle.
 */
public class PieChart extends View {

    public static final class Slice {
        public final String label;
        public final float value;
        public final int color;

        Slice(String label, float value, int color) {
            this.label = label;
            this.value = value;
            this.color = color;
        }
    }

    /**
     * Public, but only addItem keeps totalValue in step; changing the list directly leaves the
     * angles no longer summing to 360.
     */
    public final List<Slice> slices = new ArrayList<>();
    public float totalValue;
    public int currentItem;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addItem(String label, float value, int color) {
        slices.add(new Slice(label, value, color));
        totalValue += value;
        refresh();
    }

    public void setCurrentItem(int item, boolean scrollIntoView) {
        // An index past the last slice draws no label.
        currentItem = item;
        refresh();
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn with no slices or a non-positive total, which also avoids dividing by
        // zero.
        if (totalValue <= 0)
            return;
        // The pie is a square on the smaller content side, anchored at the top-left padding
        // corner.
        final float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        bounds.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + size, getPaddingTop() + size);
        // -90 degrees is 12 o'clock, and each sweep advances clockwise.
        float start = -90;
        for (Slice slice : slices) {
            // E.g. values 1 and 3 give sweeps of 90 and 270 degrees.
            final float sweep = 360 * slice.value / totalValue;
            paint.setColor(slice.color);
            canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }
        if (currentItem < slices.size()) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size / 16);
            // The text is centred horizontally; its baseline, not its middle, sits on the centre
            // line.
            canvas.drawText(slices.get(currentItem).label, bounds.centerX(), bounds.centerY(), paint);
        }
    }
}
