/*
 * Layout that shows a progress spinner until an image is set, then reveals the ImageView with an
 * appear animation and hands the spinner to a fade-out. Both child views come from an inflated
 * layout, and every public setter goes through showImage. XML attributes may give an initial src
 * and scaleType.
 */
package com.valnelin.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valnelin.AndroidUtils;
import com.valnelin.R;

public class LoadableImageView extends RelativeLayout {
    private ImageView imageView;
    private ProgressBar progressBar;

    /**
     * Mirrors ImageView.ScaleType by name, because setScaleType converts with valueOf. The order
     * here decides which constant an XML index selects.
     */
    public enum ScaleType {
        CENTER,
        CENTER_CROP,
        CENTER_INSIDE,
        FIT_CENTER,
        FIT_END,
        FIT_START,
        FIT_XY,
        MATRIX
    }

    public LoadableImageView(Context context) {
        super(context);
        init(context, null);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // With attachToRoot true the returned view is this layout itself, so the lookups below
        // search its inflated children.
        final View v = LayoutInflater.from(context).inflate(R.layout.loadable_imageview, this, true);
        imageView = (ImageView) v.findViewById(R.id.imageView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        // Initial state: spinner visible, image hidden, until a source image given in XML shows.
        imageView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);

        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadableImageView);
            try {
                final int resId = typedArray.getResourceId(R.styleable.LoadableImageView_src, 0);
                // Setting a source here runs showImage at once, animation included.
                if (resId != 0)
                    setImageResource(resId);
                // -1 means no attribute. Both enums have eight constants, so the bound holds, and
                // the index is read in this class's order, e.g. 1 selects CENTER_CROP.
                final int scaleTypeIndex = typedArray.getInt(R.styleable.LoadableImageView_scaleType, -1);
                if ((scaleTypeIndex >= 0) && (scaleTypeIndex < ImageView.ScaleType.values().length))
                    setScaleType(ScaleType.values()[scaleTypeIndex]);
            } finally {
                typedArray.recycle();
            }
        }
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
        showImage();
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
        showImage();
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        showImage();
    }

    private void setScaleType(ScaleType type) {
        // Maps the constant by name, so a constant missing from ImageView.ScaleType would make
        // valueOf throw IllegalArgumentException.
        imageView.setScaleType(ImageView.ScaleType.valueOf(type.name()));
    }

    /**
     * Runs on every image change, so the appear animation replays each time.
     */
    private void showImage() {
        imageView.setVisibility(VISIBLE);
        imageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.appear));
        AndroidUtils.fadeOut(progressBar);
    }
}
