/*
 * Runnable that shows a list dialog of a TextView's links. run passes the captured spans and view
 * to showUrlMenu. That method builds one ActivityListAdapter entry per URLSpan, each titled with
 * its URL, showing a web-site icon and holding an action that calls MessageListFragment.openLink.
 * It then shows the adapter in a list dialog whose clicks go through a DialogItemClickListener.
 */
package com.valnelin.sms.activity.core.fragment;

import android.support.v4.app.FragmentActivity;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.valnelin.app.ListDialogContent;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.list.ActivityListAdapter;
import com.valnelin.list.DialogItemClickListener;
import com.valnelin.sms.R;
import com.valnelin.utils.PlatformCompat;

final class UrlMenuTask implements Runnable {
    private final MessageListFragment fragment;
    private final URLSpan[] spans;
    private final TextView view;

    private UrlMenuTask(final MessageListFragment fragment, final URLSpan[] spans, final TextView view) {
        this.fragment = fragment;
        this.spans = spans;
        this.view = view;
    }

    public static Runnable create(final MessageListFragment fragment, final URLSpan[] spans, final TextView textView) {
        return new UrlMenuTask(fragment, spans, textView);
    }

    @Override
    public final void run() {
        showUrlMenu(spans, view);
    }

    private void showUrlMenu(final URLSpan[] spans, final TextView textView) {
        final FragmentActivity activity = fragment.getActivity();
        ActivityListAdapter adapter = new ActivityListAdapter(activity);
        // One list entry per link; tapping it opens the link
        for (final URLSpan span : spans) {
            // The entry is added to items2 before its fields are filled in. The list holds the
            // same item object, so the assignments below still show up in it.
            ActivityListAdapter.ItemContainer builder = adapter.new ItemContainer();
            adapter.items2.add(builder.item);
            builder.item.icon = PlatformCompat.getInstance()
                    .getDrawableCompat(ActivityListAdapter.getActivity(adapter), R.drawable.ic_location_web_site_dark);
            String url = span.getURL();
            builder.item.title = url;
            // Each loop pass has its own final span, so every entry's action opens its own link,
            // using the activity read once before the loop.
            Runnable action = () -> MessageListFragment.openLink(span, textView, activity);
            if (builder.item.action == null) {
                builder.item.action = action;
            }
        }
        // This is reached even when spans is empty; the dialog is then still shown, with no
        // entries.
        FragmentActivity dialogActivity = adapter.activity;
        DialogItemClickListener listener = new DialogItemClickListener(adapter);
        StyledDialogBuilder dialog = StyledDialogBuilder
                .listDialog(dialogActivity, ListDialogContent.Items.from(adapter), listener);
        dialog.setTitleIcon(android.R.drawable.ic_input_get);
        dialog.show2();
    }
}
