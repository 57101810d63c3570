/*
 * Decodes bitmaps from a chosen source, optionally subsampled toward a target size and masked to a
 * circle or rounded rectangle. Decoding happens either on the calling thread through load or in a
 * background LoadTask bound to an ImageView. A from* method sets the shared decoder, resize sets
 * the target and scaleType picks the shape. All three are read when load runs, not when a task is
 * created, so changing them also affects pending tasks. intoTagged stores the task in the view's
 * tag, and a task binds its result only while that tag still points at it.
 */
package com.valnelin.utils;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.valnelin.R;

import app.function.ImageLoadCallback;
import app.function.ImageSupplier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public final class BitmapLoader {

    /**
     * Shape that load applies after decoding; values returns a copy, so callers cannot change the
     * shared array.
     */
    public static final class ScaleType {
        public final static int NONE = 1;
        public final static int CIRCLE = 2;
        public final static int ROUNDED = 3;

        protected ScaleType() {
        }

        private static final int[] VALUES = new int[] {
                NONE, CIRCLE, ROUNDED
        };

        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Animation resource started on the view each time a non-null bitmap is shown.
     */
    int placeholder = R.anim.appear;

    public Decoder decoder;
    private int width;
    private int height;
    /**
     * Fixed subsample factor; while it is 1, buildOptions derives the factor from width and height
     * instead.
     */
    private int sampleSize = 1;

    public int scaleType = ScaleType.NONE;

    public final BitmapLoader setWidth(int width) {
        return resize(width, height);
    }

    /**
     * Zero for a side leaves that side unconstrained, and both zero turns off size-based sampling;
     * allowed only while sampleSize is 1.
     */
    public final BitmapLoader resize(final int width, final int height) {
        if (sampleSize != 1) {
            throw new IllegalArgumentException("Only one between sampleSize and size can be set");
        }
        this.width = width;
        this.height = height;
        return this;
    }

    public final BitmapLoader resizeToDisplay(Resources res) {
        DisplayMetrics dm = res.getDisplayMetrics();
        return resize(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Called twice per load when a target size is set: first with inJustDecodeBounds to read
     * dimensions, then for pixels, so an implementation must be able to decode more than once.
     */
    public interface Decoder {
        Bitmap decode(BitmapFactory.Options options) throws IOException;
    }

    /**
     * The supplier-backed decoder ignores the options, so neither size sampling nor the retry's
     * doubling affects it.
     */
    public final BitmapLoader fromSupplier(final ImageSupplier<Bitmap> bitmapSupplier) {
        decoder = new SupplierDecoder(bitmapSupplier);
        return this;
    }

    public final BitmapLoader fromFile(File file) {
        return fromPath(file.getAbsolutePath());
    }

    public final BitmapLoader fromPath(final String pathName) {
        decoder = options -> BitmapFactory.decodeFile(pathName, options);
        return this;
    }

    public final BitmapLoader fromResource(final Resources res, final int id) {
        decoder = options -> BitmapFactory.decodeResource(res, id, options);
        return this;
    }

    /**
     * Opens a fresh stream on each decode call, so the bounds pass and the pixel pass each read
     * from the start; an open failure is an IOException and ends the load with null.
     */
    public final BitmapLoader fromContent(final ContentResolver resolver, final Uri contentUri) {
        decoder = options -> {
            final InputStream stream = resolver.openInputStream(contentUri);
            try {
                return BitmapFactory.decodeStream(stream, null, options);
            } finally {
                stream.close();
            }
        };
        return this;
    }

    /**
     * Up to three attempts: each OutOfMemoryError doubles inSampleSize before the next try, so a
     * derived factor of 2 becomes 4 and then 8, while an IOException stops at once with null.
     */
    private Bitmap decodeWithRetry() {
        final BitmapFactory.Options options = buildOptions();

        Bitmap bitmap = null;
        int count = 0;
        while (count < 3) {
            try {
                bitmap = decoder.decode(options);
                break;
            } catch (IOException e) {
                break;
            } catch (OutOfMemoryError e) {
                // retry with a smaller sample
                options.inSampleSize *= 2;
            }
            count++;
        }

        return bitmap;
    }

    /**
     * Returns null when decoding fails. The source is recycled only when the shape step returned a
     * new bitmap; on failure the shape helpers return the source itself, which must stay alive as
     * the result.
     */
    public final Bitmap load() {
        final Bitmap bitmap = decodeWithRetry();
        if (bitmap == null) {
            return null;
        }

        Bitmap result;
        switch (scaleType) {
            case ScaleType.CIRCLE:
                result = cropToCircle(bitmap);
                if (result != bitmap) {
                    bitmap.recycle();
                }
                break;
            case ScaleType.ROUNDED:
                result = roundCorners(bitmap);
                if (result != bitmap) {
                    bitmap.recycle();
                }
                break;
            default:
                result = bitmap;
        }
        return result;
    }

    /**
     * A fixed sampleSize wins; otherwise, with a target set, a bounds-only decode fills outWidth
     * and outHeight, and any failure in that pass is ignored.
     */
    private BitmapFactory.Options buildOptions() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (sampleSize != 1) {
            options.inSampleSize = sampleSize;
        } else if (width != 0 || height != 0) {
            options.inJustDecodeBounds = true;
            try {
                decoder.decode(options);
            } catch (Throwable e) {
            }

            // Divides the shorter source side by the matching target, or the set side when only
            // one is set. A 4000x3000 source with a 1080x1920 target gives round(3000/1920) = 2.
            // A source within the target gives 1.
            final int maxDimension = options.outWidth > width || options.outHeight > height
                    ? (options.outWidth < options.outHeight && width != 0) || height == 0
                    ? Math.round((float) options.outWidth / width)
                    : Math.round((float) options.outHeight / height)
                    : 1;
            // round up to the next power of two
            final boolean isPowerOfTwo = ((maxDimension - 1) & maxDimension) == 0;
            // 2 and 4 are kept; 3 gives highestOneBit(2) * 2 = 4; 5 gives highestOneBit(4) * 2 =
            // 8; 1 stays 1 because 0 & 1 is 0.
            final int powerOfTwo = isPowerOfTwo ? maxDimension : Integer.highestOneBit(maxDimension - 1) * 2;
            options.inSampleSize = powerOfTwo;
            options.inJustDecodeBounds = false;
        }

        return options;
    }

    public final void into(ImageView imageView) {
        intoTagged(imageView, null, null, null, null);
    }

    /**
     * If the view's current task has an equal non-null key, the request is dropped and that task
     * keeps running; otherwise the old task is flagged cancelled and a new one starts. A null key
     * never matches, so it always reloads.
     */
    public final synchronized <K> void intoTagged(
            final ImageView imageView,
            final K key,
            final ImageLoadCallback<ImageView> showCb,
            final ImageSupplier<Bitmap> fallbackDecoder,
            final ImageLoadCallback<? super K> imageLoadCb
    ) {
        boolean createNewTask = true;
        LoadTask oldTask = getLoadTask(imageView);
        if (oldTask != null) {
            Object oldKey = oldTask.keyRef.get();
            if (oldKey != null && oldKey.equals(key)) {
                createNewTask = false;
            } else {
                oldTask.cancelled = true;
            }
        }

        if (createNewTask) {
            // Reports the key after the base showBitmap, even when the bitmap is null or the view
            // has moved on to another task.
            LoadTask task = new LoadTask(fallbackDecoder, null, imageView, key) {
                @Override
                protected final void showBitmap(Bitmap bitmap) {
                    super.showBitmap(bitmap);
                    if (imageLoadCb != null) {
                        imageLoadCb.accept(key);
                    }
                }
            };
            if (showCb != null) {
                showCb.accept(imageView);
            }
            // Tagged before start, so when the result arrives getLoadTask returns this task and
            // the bind check passes.
            imageView.setTag(R.id.bitmapLoaderTask, new TaskHolder(task));
            task.start();
        }
    }

    /**
     * Draws an opaque rectangle with 8 px corners, then draws the source with SRC_IN so only
     * pixels inside that mask remain; any Throwable, such as running out of memory for the output,
     * returns the source unchanged.
     */
    public static Bitmap roundCorners(final Bitmap bitmap) {
        try {
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final Bitmap output = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final RectF rectF = new RectF(rect);
            final float roundPx = 8;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xFF424242);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        } catch (Throwable e) {
            // Return the original one
            return bitmap;
        }
    }

    /**
     * Same masking as roundCorners with an oval filling the bounds, so a non-square source yields
     * an ellipse.
     */
    public static Bitmap cropToCircle(final Bitmap bitmap) {
        try {
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final Bitmap output = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xFF424242);
            canvas.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        } catch (Throwable e) {
            // Return the original one
            return bitmap;
        }
    }

    /**
     * Holds the view and key only weakly, so a pending task does not keep them alive; a collected
     * key no longer matches in intoTagged.
     */
    public class LoadTask extends SmartTask {

        private final ImageSupplier<Bitmap> fallbackDecoder;
        private final ImageLoadCallback<Bitmap> callback;
        private final WeakReference<ImageView> imageViewRef;

        final WeakReference<Object> keyRef;

        /**
         * With no view the bind check always fails, so only callback receives the bitmap.
         */
        public LoadTask(final ImageLoadCallback<Bitmap> callback) {
            this(null, callback, null, null);
        }

        LoadTask(final ImageSupplier<Bitmap> fallbackDecoder,
                 final ImageLoadCallback<Bitmap> callback,
                 final ImageView imageView,
                 final Object key
        ) {
            this.fallbackDecoder = fallbackDecoder;
            this.callback = callback;
            this.imageViewRef = new WeakReference<>(imageView);
            this.keyRef = new WeakReference<>(key);
        }

        @Override
        protected final Object doInBackground() {
            // A request replaced before it began skips decoding entirely.
            if (cancelled) {
                return null;
            }

            final Bitmap bitmap = load();
            if (bitmap != null || fallbackDecoder == null) {
                return bitmap;
            }
            return fallbackDecoder.get();
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }

        private ImageView getImageView() {
            return imageViewRef.get();
        }

        /**
         * Binds only when the task is not cancelled, the view still exists and its tag still names
         * this task; a null result then clears the image without animating. callback gets any
         * non-null bitmap, whether or not it was bound.
         */
        protected void showBitmap(Bitmap bitmap) {
            boolean bindOk = !cancelled;
            if (bindOk) {
                final ImageView imageView = getImageView();
                bindOk = imageView != null && getLoadTask(imageView) == this;
            }

            if (bindOk) {
                final ImageView imageView = getImageView();
                if (bitmap != null) {
                    Animation anim = AnimationUtils.loadAnimation(imageView.getContext(), placeholder);
                    imageView.startAnimation(anim);
                }
                imageView.setImageBitmap(bitmap);
            }

            if (callback != null && bitmap != null) {
                callback.accept(bitmap);
            }
        }

        /**
         * Clears the view's task tag so a later intoTagged call cannot match this task's key.
         */
        @Override
        protected final void onCancelled() {
            final ImageView imageView = getImageView();
            if (imageView != null) {
                imageView.setTag(R.id.bitmapLoaderTask, null);
            }
            super.onCancelled();
        }

        public final void start() {
            executeOnExecutor(SERIAL_EXECUTOR);
        }
    }

    /**
     * Null when the view is null, its tag is not a TaskHolder, or the task has been garbage
     * collected.
     */
    static LoadTask getLoadTask(final ImageView imageView) {
        if (imageView != null) {
            final Object tag = imageView.getTag(R.id.bitmapLoaderTask);
            if (tag instanceof TaskHolder) {
                final TaskHolder taskHolder = (TaskHolder) tag;
                return taskHolder.task.get();
            }
        }
        return null;
    }

    /**
     * Keeps the task only weakly, so the view's tag alone does not hold a finished task in memory.
     */
    private static final class TaskHolder {

        final WeakReference<LoadTask> task;

        TaskHolder(final LoadTask task) {
            this.task = new WeakReference<>(task);
        }
    }
}
