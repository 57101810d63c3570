/*
 * setViewPager builds one TextView tab per adapter page inside a horizontal strip and installs a
 * PageListener on the pager. That listener moves the selected state and scrolls the strip to the
 * new tab, then forwards every callback to the listener set here. Tabs are built only in
 * setViewPager, so setDistributeEvenly must come before it, and adapter changes need another call.
 */
package com.valnelin.views.slidingtab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager: a tab click shows its page, and the page shown
 * marks its tab selected. The pager's page changes are passed on to the listener set here.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    /**
     * Stands in for the pager's own listener, which setViewPager replaces; it is read on each
     * callback, so it may be set before or after setViewPager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean distributeEvenly;
    /**
     * Order matters: ColorStateList uses the first matching state set, and the empty set matches
     * every state, so the selected colour must come first.
     */
    private final ColorStateList tabColors = new ColorStateList(
            new int[][]{{android.R.attr.state_selected}, {}}, new int[]{0xFF1E88E5, 0xFF757575});

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport lets evenly distributed tabs stretch across the full width.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // The old tabs are removed first, so passing null simply empties the strip.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager == null)
            return;
        // The pager keeps a single listener this way, so any listener set on it earlier is
        // replaced; register it on this layout instead.
        viewPager.setOnPageChangeListener(new PageListener());
        final PagerAdapter adapter = viewPager.getAdapter();
        // 16 dp of padding on every side, converted to pixels.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(tabColors);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the viewPager field at click time, so a tab click targets the pager
                    // set most recently.
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tab.setSelected(i == viewPager.getCurrentItem());
            // When distributed evenly, zero width with weight 1 splits the strip equally, e.g.
            // three tabs each take a third; otherwise tabs wrap their text and the strip scrolls.
            tabStrip.addView(tab, distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null)
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Exactly one tab ends up selected, which switches its text to the selected colour.
            for (int i = 0; i < tabStrip.getChildCount(); i++)
                tabStrip.getChildAt(i).setSelected(i == position);
            final View tab = tabStrip.getChildAt(position);
            // getChildAt gives null for a position with no tab; otherwise the scroll brings the
            // tab's left edge to the view's left.
            if (tab != null)
                smoothScrollTo(tab.getLeft(), 0);
            if (pageChangeListener != null)
                pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null)
                pageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
