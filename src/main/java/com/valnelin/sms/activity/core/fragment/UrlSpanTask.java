/*
 * Puts off the link-opening call until run. No fragment is captured because the target method is
 * static, and the spans array is kept by reference, so changes made to it before run are seen.
 */
package com.valnelin.sms.activity.core.fragment;

import android.text.style.URLSpan;
import android.widget.TextView;

/**
 * Runnable that passes the captured link spans and their TextView to
 * MessageListFragment.openFirstLink.
 */
final class UrlSpanTask implements Runnable {
    private final URLSpan[] spans;
    private final TextView view;

    private UrlSpanTask(final URLSpan[] spans, final TextView view) {
        this.spans = spans;
        this.view = view;
    }

    public static Runnable create(final URLSpan[] spans, final TextView view) {
        return new UrlSpanTask(spans, view);
    }

    @Override
    public final void run() {
        MessageListFragment.openFirstLink(spans, view);
    }
}
