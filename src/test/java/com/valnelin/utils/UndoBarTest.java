/*
 * Tests UndoBar against a hand-built layout that holds the text and button ids it looks up. show()
 * makes the bar visible with the default or a set message. Clicking the button calls onUndo.
 * Letting undobar_duration pass calls onHide, and the bar becomes GONE a short time later.
 */
package com.valnelin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UndoBarTest {

    /**
     * Counts each listener call, so the test can check that neither callback fires twice or fires
     * in place of the other.
     */
    static class Events implements UndoBar.UndoBarListener {
        int undone;
        int hidden;

        @Override
        public void onUndo() {
            undone++;
        }

        @Override
        public void onHide() {
            hidden++;
        }
    }

    @Test
    public void showsThenUndoesOrHidesByItself() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LinearLayout bar = new LinearLayout(activity);
        final TextView text = new TextView(activity);
        // UndoBar finds its text view and button by these ids inside the bar it is given.
        text.setId(R.id.undobar_textview);
        final Button button = new Button(activity);
        button.setId(R.id.undobar_button);
        bar.addView(text);
        bar.addView(button);
        activity.setContentView(bar);
        final UndoBar undoBar = new UndoBar(bar);
        final Events events = new Events();
        undoBar.listener = events;

        // No message has been set yet, so the default undobar_message string is shown.
        undoBar.show();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(activity.getString(R.string.undobar_message), text.getText().toString());
        button.performClick();
        assertEquals(1, events.undone);

        // Set before the second show(), which uses it in place of the default.
        undoBar.message = "Conversation deleted";
        undoBar.show();
        assertEquals("Conversation deleted", text.getText().toString());
        // Advancing the clock by exactly the configured duration fires onHide once, and does not
        // count as an undo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.getResources().getInteger(R.integer.undobar_duration)));
        assertEquals(1, events.hidden);
        assertEquals(1, events.undone);
        // One more second lets the hide finish before the bar is checked for GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.getVisibility() == View.GONE);
    }
}
