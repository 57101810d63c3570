/*
 * Runnable that moves the MMS composer's view pager to its last part, passing true as the second
 * argument of setCurrentItem.
 */
package com.valnelin.sms.activity.core;

final class ScrollToLastRunnable implements Runnable {

    private final ComposeMMSActivity activity;

    private ScrollToLastRunnable(final ComposeMMSActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(final ComposeMMSActivity activity) {
        return new ScrollToLastRunnable(activity);
    }

    @Override
    public void run() {
        final ComposeMMSActivity a = activity;
        // parts.size() - 1 is the last index, so with three parts the pager goes to item 2.
        a.viewPager.setCurrentItem(a.parts.size() - 1, true);
    }

}
