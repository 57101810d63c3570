/*
 * Builds an ImageButton whose background is a tinted circle drawable chosen from XML attributes.
 * During construction, applyAttributes reads the size, base color and color state list, picks the
 * mini or normal circle resource, mutates and tints its fill layer, and installs the result as the
 * background. Afterwards, drawableStateChanged recolors that same fill from the state list
 * whenever the view's state changes. So the fill field and colorStateList are the state the two
 * methods share. When no attributes are given, no background is installed.
 */
package com.valnelin.fab;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.valnelin.R;
import com.valnelin.utils.PlatformCompat;

public class FloatingActionButton extends ImageButton {

    /**
     * Size attribute value; 1 selects the mini circle and any other value selects the normal one.
     */
    private int size;
    private int color;
    /**
     * Mutated fill layer of the installed background. It stays null when no attributes were given
     * or the background had no GradientDrawable fill.
     */
    private GradientDrawable backgroundDrawable;

    private ColorStateList colorStateList;

    public int getSize() {
        return size;
    }

    /**
     * Only stores the value; the circle resource is chosen once, inside applyAttributes during
     * construction.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public int getColor() {
        return color;
    }

    /**
     * Only stores the value; an existing fill is not recolored until the next drawable state
     * change uses it as the fallback.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public ColorStateList getColorStateList() {
        return colorStateList;
    }

    public void setColorStateList(ColorStateList colorStateList) {
        this.colorStateList = colorStateList;
    }

    public FloatingActionButton(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    @TargetApi(21)
    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // With no attributes, size and color keep their zero defaults and the fields used by
        // drawableStateChanged stay null.
        if (attrs == null)
            return;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton);
        try {
            setSize(a.getInteger(R.styleable.FloatingActionButton_floatingActionButtonSize, 0));
            // Falls back to opaque grey when the attribute is absent; the same attribute is read
            // again below as a state list for pressed and other states.
            setColor(a.getColor(R.styleable.FloatingActionButton_floatingActionButtonColor, 0xFF888888));
            setColorStateList(a.getColorStateList(R.styleable.FloatingActionButton_floatingActionButtonColor));
        } finally {
            // Recycled in finally so the TypedArray is returned even if a read throws.
            a.recycle();
        }

        int resId = (size == 1)
                ? R.drawable.com_shamanland_fab_circle_mini
                : R.drawable.com_shamanland_fab_circle_normal;

        Drawable drawable = PlatformCompat.getInstance().getDrawableCompat(getContext(), resId);

        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            Drawable drawablev14 = null;
            // With exactly two layers the fill is the top layer, index 1; with any other layer
            // count it is layer 0.
            Drawable drawablev21 = layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() == 2 ? 1 : 0);

            if (layerDrawable.getNumberOfLayers() == 2) {
                drawablev14 = layerDrawable.getDrawable(0);
                if (drawablev14 instanceof GradientDrawable) {
                    // A local that shadows the field; only the fill below is stored for later
                    // recoloring.
                    GradientDrawable backgroundDrawable = (GradientDrawable) drawablev14.mutate();
                    int radius = 0;
                    if (drawablev14 != null && drawablev21 != null) {
                        Rect rect = new Rect();
                        int width = drawablev21.getIntrinsicWidth();
                        int deltaWidth = 0;
                        // getPadding returns false when the drawable has no padding, and then
                        // deltaWidth stays 0.
                        if (drawablev14.getPadding(rect)) {
                            deltaWidth = rect.left + rect.right;
                        }
                        // Half the fill's intrinsic width plus layer 0's horizontal padding, e.g.
                        // width 56 with padding 4 and 4 gives (8 + 56) / 2 = 32.
                        radius = (deltaWidth + width) / 2;
                    }
                    // Clamped to at least 1, because an intrinsic width of -1 (none) with no
                    // padding gives (0 + -1) / 2 = 0.
                    backgroundDrawable.setGradientRadius(Math.max(1, radius));
                }
            }

            if (drawablev21 instanceof GradientDrawable) {
                // mutate keeps the tint from spreading to other drawables loaded from the same
                // resource.
                this.backgroundDrawable = (GradientDrawable) drawablev21.mutate();
                this.backgroundDrawable.setColor(color);
            }
        }

        PlatformCompat.getInstance().setViewBackground(this, drawable);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Both fields stay null unless applyAttributes set them. The base color is used for any
        // state the list does not match.
        if (backgroundDrawable != null && colorStateList != null) {
            backgroundDrawable.setColor(colorStateList.getColorForState(getDrawableState(), color));
            invalidate();
        }
    }

}
