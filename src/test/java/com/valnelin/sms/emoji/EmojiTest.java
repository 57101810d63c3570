/*
 * Drives the conversation screen's emoji keyboard and message rendering. Each test stores an SMS
 * through TestHost, opens MessageListActivity on its thread, and inspects the editor, the emoji
 * pager and the message list. Background loading is waited for with TestHost.await, and the main
 * looper is idled before views are read. newProcess is also called in the middle of a test to
 * simulate a restart, after which recents must be reloaded from storage.
 */
package com.valnelin.sms.emoji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.activity.core.MessageListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    private Activity screen;

    /** The emoji store and emoticon manager live as long as the process; each test is a new one. */
    @Before
    @After
    public void newProcess() {
        TestHost.endProcess();
    }

    private static long store(String body) {
        // Only the thread id is returned, because that is all open needs.
        return TestHost.saveSms("+15550001234", body, 1700000000000L, 1, true).conversationId;
    }

    private void open(long thread) {
        // setup takes the activity through create, start and resume, so its views exist once this
        // returns.
        screen = Robolectric.buildActivity(MessageListActivity.class,
                ActivityLauncher.conversationIntent(TestHost.app(), thread)).setup().get();
    }

    private static EmojiGallery gallery() {
        // The test reads EmojiGallery's recentsChanged flag and recentStore directly.
        return (EmojiGallery) EmojiStore.getInstance(TestHost.app()).emojiSource;
    }

    /** The emoji keyboard's page holding the given number of emoji. */
    private GridView page(int size) {
        // Idling runs the pending pager layout first. Only pages already attached to the pager are
        // searched, and a page is identified by its item count: 189 for the first emoji page, 1
        // for a recents page holding a single emoji.
        shadowOf(Looper.getMainLooper()).idle();
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.emojiPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            final GridView grid = (GridView) pager.getChildAt(i);
            if (grid.getCount() == size) {
                return grid;
            }
        }
        throw new AssertionError("no page of " + size);
    }

    @Test
    public void pickedEmojiIsInsertedAndShownInRecentsAfterReopening() throws Exception {
        final long thread = store("Hello");
        open(thread);
        final EditText editor = (EditText) screen.findViewById(R.id.editText);
        // The attach button toggles the emoji keyboard on this screen.
        screen.findViewById(R.id.attach).performClick();
        // Clicking position 0 inserts that emoji's characters along with exactly one ImageSpan
        // that draws it.
        page(189).performItemClick(null, 0, 0);
        assertEquals("\ud83d\ude04", editor.getText().toString());
        assertEquals(1, editor.getText().getSpans(0, editor.length(), ImageSpan.class).length);
        // A single back-space removes both chars of the emoji, leaving the editor empty.
        screen.findViewById(R.id.emojiBackSpace).performClick();
        assertEquals("", editor.getText().toString());

        screen.findViewById(R.id.attach).performClick();
        // Waits until recentsChanged is cleared, so the recents have been written before the
        // process is ended.
        TestHost.await(() -> !gallery().recentsChanged);
        newProcess();
        open(thread);
        // After the restart the recents load in the background; the wait ends when one key is
        // present.
        TestHost.await(() -> gallery().recentStore.getKeys().length == 1);
        screen.findViewById(R.id.attach).performClick();
        // The recents page holds one item, and that item is the emoji's image file name.
        assertEquals("emoji_e415.png", page(1).getItemAtPosition(0));
    }

    @Test
    public void smileysInAMessageShowAsImages() throws Exception {
        final Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xff00c000);
        // External storage is marked mounted before the expansion file is written below it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final String pkg = TestHost.app().getPackageName();
        final File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        obb.mkdirs();
        // The zip goes under Android/obb/<package> and holds the emoji image as an 8x8 green PNG,
        // so a drawn emoji can be told apart by its colour.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obb, "main.134." + pkg + ".obb")))) {
            zip.putNextEntry(new ZipEntry("emojis/ios/emoji_e415.png"));
            green.compress(Bitmap.CompressFormat.PNG, 100, zip);
        }

        // In "Hi :-) " plus the emoji, the smiley occupies [3, 6) and the emoji [7, 9). Those are
        // the ranges passed to center below.
        open(store("Hi :-) \ud83d\ude04"));
        final ListView list = (ListView) screen.findViewById(R.id.listView);
        TestHost.await(() -> list.getChildCount() == 1);
        final Spanned text = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.message)).getText();
        assertEquals(2, text.getSpans(0, text.length(), ImageSpan.class).length);
        final Bitmap happy = BitmapFactory.decodeResource(screen.getResources(), R.drawable.emo_im_happy_2);
        // The smiley's span is compared with pixel (12, 12) of the bundled emo_im_happy_2
        // drawable, and the emoji's span must be the green of the zipped image.
        assertEquals(happy.getPixel(12, 12), center(text, 3, 6));
        assertEquals(0xff00c000, center(text, 7, 9));
    }

    /** The middle pixel of the image shown over text[start, end). */
    private static int center(Spanned text, int start, int end) {
        // Each span must cover exactly [start, end) before its bitmap is read; the drawable is
        // assumed to be a BitmapDrawable.
        final ImageSpan span = text.getSpans(start, end, ImageSpan.class)[0];
        assertEquals(start, text.getSpanStart(span));
        assertEquals(end, text.getSpanEnd(span));
        final Bitmap bitmap = ((BitmapDrawable) span.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
