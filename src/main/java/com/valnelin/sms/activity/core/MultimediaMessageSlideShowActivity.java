/*
 * Shows the parts of one multimedia message as swipeable pages and lets the user share or save the
 * current part's image. The message id is the last segment of the intent's data URI. A background
 * repository task fetches the parts, then installs the pager adapter and refreshes the menu. Share
 * and save both copy the part into external storage through ImageFileTask: share keeps the copy
 * until the chooser returns with request code 17, while save inserts it into the media store and
 * deletes it. currentPage, set by the page listener, picks which part the menu acts on.
 */
package com.valnelin.sms.activity.core;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.FileUtils;
import com.valnelin.sms.R;
import com.valnelin.sms.data.Attachment;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.utils.BitmapLoader;
import com.valnelin.utils.ProgressDialogTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MultimediaMessageSlideShowActivity extends ThemedBaseActivity {

    /**
     * Stays null until the background load finishes; onPrepareOptionsMenu treats null as nothing
     * to act on.
     */
    List<Attachment> slides;

    /**
     * Index of the visible page, updated on each page selection and starting at 0.
     */
    int currentPage;

    /**
     * Copy handed to the share chooser, deleted when the chooser returns.
     */
    File pendingShareFile;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        addWindowFlag();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_slideshow_list);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public final void onPageSelected(int position) {
                currentPage = position;

                // Titles are 1-based, so position 0 of a 3-part message shows slide 1 of 3.
                setTitle(getString(R.string.title_slide, position + 1, slides.size()));
            }
        });

        final List<String> pathSegments = getIntent().getData().getPathSegments();
        // For a URI ending in ".../42" the id is 42; a non-numeric last segment throws
        // NumberFormatException here.
        final long messageId = Long.parseLong(pathSegments.get(pathSegments.size() - 1));
        MessageRepository.execute(new MessageRepository.ResultTask(this) {

            @Override
            public final void runInBackground(Object input) {
                final MessageStore msgStore = (MessageStore) input;
                postResult(msgStore.getMmsParts(messageId));
            }

            @Override
            public final void onResult(Object result) {
                //noinspection unchecked
                slides = (List<Attachment>) result;

                viewPager.setAdapter(new SlidePagerAdapter());

                // The first title is set here because ViewPager does not call onPageSelected for
                // the initial page.
                setTitle("Slide 1/" + slides.size());

                // Re-runs onPrepareOptionsMenu so share and save can become enabled now that parts
                // exist.
                supportInvalidateOptionsMenu();
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_slideshow, menu);

        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Share and save are enabled only when parts are loaded, the current index is in range and
        // that part has content.
        final boolean contentValid = slides != null && currentPage < slides.size()
                && slides.get(currentPage).hasContent();

        menu.findItem(R.id.menu_share).setEnabled(contentValid);
        menu.findItem(R.id.menu_save).setEnabled(contentValid);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_share) {
            new ImageFileTask() {

                @Override
                protected final void onImageCreated(File file) throws FileNotFoundException {
                    // Kept so that onActivityResult can delete the copy once the chooser closes.
                    pendingShareFile = file;

                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    final MimeTypeMap myMime = MimeTypeMap.getSingleton();

                    // The MIME type is derived from the copied file's extension, so a ".jpg" name
                    // is sent as image/jpeg.
                    intent.setType(myMime.getMimeTypeFromExtension(FileUtils.getExtension(file.getName())));
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.share_title)), 17);
                }
            }.execute(new Attachment[] { slides.get(currentPage) });
        } else if (itemId == R.id.menu_save) {
            new ImageFileTask() {

                @Override
                public final void onPostExecute(Object source) {
                    onFileFinished((File) source);
                }

                @Override
                protected final void onImageCreated(File file) throws FileNotFoundException {
                    // Inserts the copy into the system image store, deletes the copy, then
                    // requests a media scan of that path with an empty completion callback.
                    MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());

                    file.delete();

                    MediaScannerConnection.scanFile(
                            MultimediaMessageSlideShowActivity.this,
                            new String[] { file.getAbsolutePath() },
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public final void onScanCompleted(String path,
                                                                  Uri uri) {
                                }
                            });
                }

                @Override
                protected final void onFileFinished(File file) {
                    // The base version shows the error toast for a null file; this override adds a
                    // success toast that includes the saved path.
                    super.onFileFinished(file);

                    if (file != null) {
                        Toast.makeText(MultimediaMessageSlideShowActivity.this,
                                getString(R.string.toast_image_saved, file.toString()),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }.execute(new Attachment[] { slides.get(currentPage) });
        }

        // Every item falls through to the superclass, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The share copy is deleted whatever result code the chooser returns.
        if (requestCode == 17) {
            // the copy handed to the share chooser is no longer needed
            if (pendingShareFile != null) {
                pendingShareFile.delete();
            }

            pendingShareFile = null;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    final class SlidePagerAdapter extends PagerAdapter {

        /**
         * Maps each page's position to its inflated view. instantiateItem returns the boxed
         * position as the page object, so destroyItem and isViewFromObject find views through this
         * map.
         */
        private Map<Integer, View> viewCache;

        SlidePagerAdapter() {
            viewCache = new WeakHashMap<Integer, View>();
        }

        @Override
        public final int getCount() {
            return slides.size();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated without attaching, then added to the container explicitly
            // below.
            final View view = getLayoutInflater().inflate(R.layout.view_singleslide, container, false);
            viewCache.put(position, view);

            final MultimediaMessageSlideShowActivity activity = MultimediaMessageSlideShowActivity.this;

            final Attachment attachment = activity.slides.get(position);
            if (attachment.hasContent()) {
                final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

                final Resources resources = activity.getResources();
                // The image is decoded from the part's file path and resized to fit the display.
                final Bitmap bitmap = new BitmapLoader()
                        .resizeToDisplay(resources)
                        .fromPath(attachment.path)
                        .load();
                imageView.setImageBitmap(bitmap);
            }

            // Parts with text show it, so one page can carry both an image and text.
            if (attachment.text != null) {
                final TextView textView = (TextView) view.findViewById(R.id.text);
                textView.setText(attachment.text);
            }

            container.addView(view);

            return position;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            final View view = viewCache.get(object);

            container.removeView(view);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // Uses an identity comparison: the page's view is the one stored under its position
            // key.
            return viewCache.get(object) == view;
        }
    }

    /**
     * Background task that copies a part into external storage and passes the copy to
     * onImageCreated. Its result is the file, or null on any failure, and onFileFinished reports
     * null with an error toast.
     */
    abstract class ImageFileTask extends ProgressDialogTask {

        ImageFileTask() {
            super(MultimediaMessageSlideShowActivity.this);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return createImageFile((Attachment[]) params);
        }

        @Override
        public void onPostExecute(Object source) {
            onFileFinished((File) source);
        }

        protected void onFileFinished(File file) {
            // The file goes to the base onPostExecute before any toast is shown.
            super.onPostExecute(file);

            if (file == null) {
                Toast.makeText(MultimediaMessageSlideShowActivity.this,
                        getString(R.string.toast_image_error),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }

        private File createImageFile(Attachment... params) {
            final Attachment attachment = params[0];
            // When the part is missing or has no content, the method returns null without touching
            // storage.
            if (attachment != null && attachment.hasContent()) {
                final File publicRoot = Environment.getExternalStorageDirectory();
                if (!publicRoot.exists()) {
                    publicRoot.mkdirs();
                }

                // keep only the part after the last path separator
                String filename = attachment.contentType();
                // The checks use indexOf > 0, so a separator at index 0 is left alone. "image/png"
                // becomes "/png" and, having no dot, "/png.jpg", which File(parent, child) places
                // directly under the storage root.
                if (filename.indexOf('/') > 0) {
                    filename = filename.substring(filename.lastIndexOf('/'));
                }
                if (filename.indexOf('\\') > 0) {
                    filename = filename.substring(filename.lastIndexOf('\\'));
                }
                if (!filename.contains(".")) {
                    filename += ".jpg";
                }

                File destFile = new File(publicRoot, filename);
                try {
                    FileUtils.copyFile(attachment.file(), destFile);
                    // onImageCreated runs inside this try, so its exceptions also end in a logged
                    // error and a null result.
                    onImageCreated(destFile);
                } catch (Throwable t) {
                    Log.e(tag, t.getMessage(), t);
                    return null;
                }

                return destFile;
            }

            return null;
        }

        protected abstract void onImageCreated(File file) throws FileNotFoundException;
    }
}
