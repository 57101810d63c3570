/*
 * Base activity for a tabbed pager. onCreate inflates a layout that must hold a SlidingTabLayout
 * and a SmartViewPager, wires both to a FragmentPagerAdapter and restores the saved page index.
 * Subclasses supply the page count, titles and fragments. The adapter keeps each fragment it
 * creates in a weak-reference slot, so a fragment is built again only after it has been collected.
 * Selections from either the tab strip or the pager reach the onPageSelected hook.
 */
package com.valnelin.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.valnelin.R;
import com.valnelin.views.SmartViewPager;
import com.valnelin.views.slidingtab.SlidingTabLayout;

import java.lang.ref.WeakReference;

public abstract class SlidingTabActivity extends BaseActivity {

    /**
     * Holds one slot per page, sized once from getPageCount() in onCreate. A null or cleared slot
     * makes getItem create that page again.
     */
    @SuppressWarnings({"unchecked"})
    public WeakReference[] fragmentRefs;

    SlidingTabLayout slidingTabLayout;
    public SmartViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabLayout);
        // A subclass layout from getLayoutResId must keep both ids; a missing view fails
        // immediately.
        if (slidingTabLayout == null) {
            throw new NullPointerException("Custom layout must have a slidingTabLayout id");
        }
        viewPager = (SmartViewPager) findViewById(R.id.viewPager);
        if (viewPager == null) {
            throw new NullPointerException("Custom layout must have a viewPager id");
        }

        // A tab-strip selection scrolls the pager smoothly, then notifies the subclass hook.
        slidingTabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                viewPager.setCurrentItem(position, true);
                SlidingTabActivity.this.onPageSelected(position);
            }
        });

        // Allocated before the adapter is set, so getItem always finds the array.
        fragmentRefs = new WeakReference[getPageCount()];
        viewPager.setAdapter(new SlidingPagerAdapter());
        // Swipes on the pager also reach the subclass hook.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                super.onPageSelected(position);
                SlidingTabActivity.this.onPageSelected(position);
            }
        });
        slidingTabLayout.setViewPager(viewPager);

        // Runs after setViewPager, so overrides get a layout already bound to the pager.
        this.onTabLayoutReady(slidingTabLayout);

        // Restore the selected page
        if (savedInstanceState != null) {
            // Without a saved index, page 0 is used. The jump is not animated.
            final int position = savedInstanceState.getInt("SmartSlidingTabActivity:CURRENT_INDEX", 0);
            viewPager.setCurrentItem(position, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving value right from the widget, which shows selected tab.
        outState.putInt("SmartSlidingTabActivity:CURRENT_INDEX", viewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    protected int getLayoutResId() {
        return R.layout.sliding_tab;
    }

    /**
     * A callback method invoked after a tab layout is initialized.
     */
    protected void onTabLayoutReady(SlidingTabLayout slidingTabLayout) {

    }

    /**
     * Called when a page is selected.
     */
    protected void onPageSelected(int position) {}

    protected abstract int getPageCount();

    /**
     * Supplies the title the adapter reports for each tab position.
     */
    protected abstract CharSequence getPageTitle2(int position);

    /**
     * Called by the adapter only when that page's weak slot is empty or cleared.
     */
    protected abstract Fragment createFragment(int position);

    public final class SlidingPagerAdapter extends FragmentPagerAdapter {

        public SlidingPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public final int getCount() {
            return SlidingTabActivity.this.getPageCount();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return getPageTitle2(position);
        }

        @Override
        public final Fragment getItem(int position) {
            @SuppressWarnings({"unchecked"})
            final WeakReference<Fragment> fragmentRef = fragmentRefs[position];
            final Fragment fragment;
            // Example: the first request for page 1 finds fragmentRefs[1] null, creates the
            // fragment and stores a weak reference to it. Later requests return that same instance
            // until the collector clears it; then a new one is made.
            if (fragmentRef == null || fragmentRef.get() == null) {
                fragment = SlidingTabActivity.this.createFragment(position);
                fragmentRefs[position] = new WeakReference<Fragment>(fragment);
            } else {
                fragment = fragmentRef.get();
            }
            return fragment;
        }
    }
}
