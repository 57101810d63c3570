/*
 * Shows sent and received message counts per contact as pie charts, one tab each. The activity
 * holds the period bounds, restores them from saved state and starts a background load when the
 * screen is created and whenever a bound changes through the two date-time pickers in the options
 * menu. The load task counts messages per conversation within the period; its update handler finds
 * the live fragments, resets each chart, writes a summary with the total and the period dates, and
 * adds one slice per contact in the order of the counts' comparator.
 */
package com.valnelin.sms.activity.support;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.lazy.Seqs;

import com.valnelin.app.DateTimePickerDialogFragment;
import com.valnelin.app.FragmentAddedFilter;
import com.valnelin.app.ReferenceAliveFilter;
import com.valnelin.app.ReferenceGetter;
import com.valnelin.app.SlidingTabActivity;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.ContactCounter;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.thread.AsyncExecutorTask;
import com.valnelin.views.PieChart;
import com.valnelin.views.slidingtab.SlidingTabLayout;

import java.util.Arrays;

public final class StatisticsActivity extends SlidingTabActivity
{
        AppPreferences settings;
        /**
         * Period bounds in epoch milliseconds, also read by the task's update handler when it
         * formats the summary.
         */
        long periodStart;
	long periodEnd;
	/* override */ protected final void onCreate( Bundle savedInstanceState )
	{
		// The window flag and theme are set before super.onCreate so the views created there use
		// them.
		addWindowFlag();
		settings = AppPreferences.getInstance();
		setTheme(settings.getActivityTheme());
		super.onCreate(savedInstanceState);
		periodStart = settings.getLongPreference("notifySentLastPeriodStartsOn", 0L);
		// A stored value of 0 means no start was saved, so the period falls back to thirty days
		// ago.
		if( periodStart == 0 ) periodStart = MessageUtils.thirtyDaysAgoMillis();
		periodEnd = System.currentTimeMillis();
		// Saved values win over the defaults, so recreating the screen keeps a period picked in
		// the dialogs.
		if( savedInstanceState != null ) {
			periodStart = savedInstanceState.getLong("StatisticsActivity:From", periodStart);
			periodEnd = savedInstanceState.getLong("StatisticsActivity:To", periodEnd);
		}
		// The first load starts from onCreate; its results reach only fragments that are added
		// when the update arrives.
		reloadStatistics();
		setTitle(R.string.menu_stats);
	}
	/* override */ protected final void initAfterCreate( )
	{
		super.initAfterCreate();
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	/* override */ protected final void onTabLayoutReady(SlidingTabLayout layout) {
		layout.setDistributeEvenly(true);
    }
	/* override */ protected final int getPageCount( )
	{
		// Tab 0 is sent and tab 1 received; createFragment and getPageTitle2 follow the same
		// order.
		return 2;
	}
	/* override */ protected final CharSequence getPageTitle2( int position )
	{
		switch( position ) {
			case 0:
                return getString(R.string.stat_sent);
			case 1:
                return getString(R.string.stat_received);
		}
		// Positions other than 0 and 1 have no title.
		return null;
	}
	/* override */ protected final int getLayoutResId( )
	{
		return R.layout.activity_statistics;
	}
	/* override */ protected final Fragment createFragment( final int position )
	{
		StatisticsFragment fragment = new StatisticsFragment();
		Bundle args = new Bundle();
		// The sent tab gets type 2 and the received tab type 1, passed in the arguments so a
		// recreated fragment gets the same value back.
		if( position == 0 )
		{
			args.putInt("StatisticsFragment:Type", 2);
		
		}
		else
		{
			args.putInt("StatisticsFragment:Type", 1);
		}
		fragment.setArguments(args);
		return fragment;
	}
	/* override */ public final void onSaveInstanceState( Bundle outState )
	{
		outState.putLong("StatisticsActivity:From", periodStart);
		outState.putLong("StatisticsActivity:To", periodEnd);
		super.onSaveInstanceState(outState);
	}
	/* override */ public final boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate(R.menu.menu_stats, menu);
		return true;
	}
	/* override */ public final boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();
		if( id == android.R.id.home ) {
			ActivityLauncher.exitToConversations(this);
		} else if( id == R.id.menu_stat_from ) {
			StyledDialogBuilder.dateTimePickerDialog(this, true, false, periodStart, new DateTimePickerDialogFragment.OnDateTimeSetListener() {
                                public final void onDateTimeSet(DateTimePickerDialogFragment dialogFragment, long value)
				{
					// Picking the same value again does not reload.
					if( value != periodStart ) {
						periodStart = value;
						reloadStatistics();
					}
				}
			}).show2();
            return true;
        } else if( id == R.id.menu_stat_to ) {
            StyledDialogBuilder.dateTimePickerDialog(this, true, false, periodEnd, new DateTimePickerDialogFragment.OnDateTimeSetListener() {
                public final void onDateTimeSet(DateTimePickerDialogFragment dialogFragment, long value)
                {
                    if( value != periodEnd ) {
                        periodEnd = value;
                        reloadStatistics();
                    }
                }
            }).show2();
            return true;
        }
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Each call starts a new task through taskHelper with the current bounds, copied into the task
	 * so later changes do not alter a running load.
	 */
	private void reloadStatistics( )
	{
		taskHelper.execute(new StatisticsLoadTask(periodStart, periodEnd));
	}
	/**
	 * One tab's page: the summary text and pie chart that the load task fills, plus the type read
	 * from the arguments.
	 */
	public static final class StatisticsFragment extends Fragment
	{
		TextView summaryView;
		PieChart chart;
		int statType;

		/* override */ public final View onCreateView( LayoutInflater _inflater, ViewGroup container, Bundle savedInstanceState )
		{
			final View view = _inflater.inflate(R.layout.view_tab_statistics, container, false);
			summaryView = (TextView) view.findViewById(R.id.textView1);
			chart = (PieChart) view.findViewById(R.id.pieChart);
                        Bundle args = getArguments();
                        // The type comes from the arguments set in createFragment.
                        statType = args.getInt("StatisticsFragment:Type");
			return view;
		}
	}
	private static final class StatisticsLoadTask extends AsyncExecutorTask
	{
		private final long from;
		private final long to;

		StatisticsLoadTask( long from, long to )
		{
			super(5);
			this.from = from;
			this.to = to;
		}
		@Override
		protected final String getMessage( Context context )
		{
                return context.getString(R.string.stat_getting);
		}
                @Override
                public final Object doInBackground2( )
                {
                        // The store is acquired and released in try/finally, so the repository is
                        // released even when counting throws.
                        MessageRepository repository = MessageRepository.ensureLockState();
                        MessageStore store = repository.acquire();
                        try {
                                return store.countMessagesByConversation(from, to, this);
                        } finally {
                                repository.release();
                        }
                }
                @Override
                public final void onUpdate( Object update )
                {
			super.onUpdate(update);
                        // The task can outlive its screen, so nothing is drawn unless the host
                        // still has an activity and it is a StatisticsActivity.
                        if( hasActivity() ) {
                                FragmentActivity activity = host.getActivity();
				if( activity instanceof StatisticsActivity ) {
					StatisticsActivity statistics = (StatisticsActivity) activity;
					if( update != null ) {
                                                ContactCounter[] datas = (ContactCounter[]) update;
                                                // Collects the StatisticsFragments in fragmentRefs
                                                // that pass the alive and added filters; fragment i
                                                // is paired with datas[i], so both must be in the
                                                // same order.
                                                StatisticsFragment[] fragments = (StatisticsFragment[]) Seqs.of(statistics.fragmentRefs).filter(ReferenceAliveFilter.getInstance()).map(ReferenceGetter.getInstance())
                                                        .ofType(StatisticsFragment.class).filter(FragmentAddedFilter.getInstance()).toTypedArray(StatisticsFragment.class);
                                        int colors[] = new int[] {
                                                R.color.dark_turquoise,
                                                R.color.green_thumb,
                                                R.color.emerald,
                                                R.color.seafoam,
                                                R.color.slate,
                                                R.color.turquoise,
                                                R.color.teal,
                                                R.color.light_green,
                                                R.color.light_blue,
                                                R.color.peridot,
                                                R.color.red,
                                                R.color.magenta,
                                                R.color.light_coral2,
                                                R.color.pink
                                                };
                                        for( int fragmentIndex = 0; fragmentIndex < fragments.length; fragmentIndex++ ) {
                                                StatisticsFragment fragment = fragments[fragmentIndex];
                                                ContactCounter result = datas[fragmentIndex];
						StatisticsActivity statisticsActivity = (StatisticsActivity) fragment.getActivity();
						// Reset the chart before filling it again
						PieChart chart = fragment.chart;
						chart.slices.clear();
						chart.totalValue = 0.0F;
						chart.currentItem = 0;
						chart.setCurrentItem(0, false);
						chart.refresh();
						// A null counter shows a total of 0 with the same period dates and leaves
						// the freshly reset chart empty.
						if( result == null ) {
                                                        fragment.summaryView.setText(fragment.getString(R.string.stat_label, 0, MessageUtils
                                                                .formatRelativeDate(statisticsActivity, statisticsActivity.periodStart), MessageUtils.formatRelativeDate(statisticsActivity, statisticsActivity.periodEnd)));
						} else {
                                                        fragment.summaryView.setText(fragment.getString(R.string.stat_label, result.total, MessageUtils
                                                                .formatRelativeDate(statisticsActivity, statisticsActivity.periodStart), MessageUtils.formatRelativeDate(statisticsActivity, statisticsActivity.periodEnd)));
							Resources resources = fragment.getResources();
							ContactCounter.ContactCountMap counts = result.counts;
							Contact[] contacts = counts.keySet().toArray(new Contact[counts.size()]);
							// Contacts are sorted by the map's own comparator before slices are
							// added, which fixes both slice order and colour assignment.
							Arrays.sort(contacts, counts.comparator);
							int colorIndex = 0;
							for( Contact contact : contacts ) {
								int count = result.counts.get(contact).intValue();
                                                                // Colours cycle through the 14 entries, so the first
                                                                // contact gets index 0 and the fifteenth wraps back
                                                                // to index 0; each label is the contact text and its
                                                                // count, such as "<contact> (12)".
                                                                fragment.chart.addItem(contact.toString() + " (" + count + ")", count, resources.getColor(colors[ (colorIndex++ ) % colors.length]));
							}

						}
					}
				}
			}
		}
	}
}
}
