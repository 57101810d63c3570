/*
 * Shows the about screen: a title with the installed version name, bundled HTML in a WebView, and
 * three buttons that open the change log dialog, the FAQ screen and the privacy policy through
 * separate listener classes. The change log is a dialog fragment whose list reads two parallel
 * string arrays, one row per version, and formats each entry's lines as bullets.
 */
package com.valnelin.sms.activity.support;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valnelin.AndroidUtils;
import com.valnelin.app.DialogMenuItemListener;
import com.valnelin.app.SmartDialogFragment;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.core.ThemedBaseActivity;
import com.valnelin.views.list.SmartListView;

import java.util.regex.Pattern;

public final class AboutActivity extends ThemedBaseActivity
{
	/* override */ protected final void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
        // The version name is read from the package info at runtime, so versionName "2.1" gives
        // "<app name> ver. 2.1".
        setTitle(getString(R.string.app_name) + " ver. " + AndroidUtils.getPackageInfo(this).versionName);
		setContentView(R.layout.activity_smartsms_about);
		WebView web = (WebView) findViewById(R.id.web);
		// With a null base URL the bundled HTML has no base for resolving relative links.
		web.loadDataWithBaseURL(null, getString(R.string.about), "text/html", "utf-8", null);
		findViewById(R.id.changelog).setOnClickListener(ChangeLogClickListener.create(this));
		findViewById(R.id.faq).setOnClickListener(FaqClickListener.create(this, this));
		findViewById(R.id.privacy).setOnClickListener(PrivacyPolicyListener.create(this));
	}

	/**
	 * Caches the version and log text views of one change log row, so binding does not search the
	 * view tree again.
	 */
	static final class LogElementHolder extends BaseListAdapter.ItemHolder
	{
		final TextView versionView;
		final TextView logView;

		LogElementHolder( View button )
		{
			super(button);
			versionView = (TextView) button.findViewById(R.id.version);
			logView = (TextView) button.findViewById(R.id.log);
		}
	}

	public static final class ChangeLogDialog extends SmartDialogFragment {

		private static final Pattern newline = Pattern.compile("\n", Pattern.LITERAL);

		public ChangeLogDialog( )
		{
			dialogMode = 3;
		}
		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
		{
			final View view = inflater.inflate(R.layout.activity_change_log, container, true);
			final String title = getString(R.string.app_name) + " - "
			        + getString(R.string.changelog_title);
			final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
			// Fails at once with a message naming the required id, because the layout must supply
			// the toolbar that holds the title and close menu.
			if( toolbar == null ) throw new NullPointerException("A toolbar with R.id.toolbar must exist");
			toolbar.setTitle(title);
			toolbar.inflateMenu(R.menu.dialog_close);
			toolbar.setOnMenuItemClickListener(new DialogMenuItemListener(this));
			setCancelable(true);
			// The arrays are parallel: row i shows versions[i] with values[i], and the row count
			// comes from versions, so values must be at least as long.
			final String[] versions = getResources().getStringArray(R.array.changeLogVersions);
			final String[] values = getResources().getStringArray(R.array.changeLogValues);
			SmartListView list = (SmartListView) view.findViewById(R.id.listView);
			list.attachAdapter(new BaseListAdapter( )
			{
				@Override
				public final int getItemCount( )
				{
					return versions.length;
				}
				@Override
				protected final ItemHolder createViewHolder( final ViewGroup parent, final int viewType )
				{
					final View view = inflater.inflate(R.layout.view_log_element, parent, false);
					return new LogElementHolder(view);
				}
				@Override
				/* override */ protected final void onBindViewHolder( final ItemHolder viewHolder, final int sectionIndex )
				{
					final LogElementHolder holder = (LogElementHolder) viewHolder;
					holder.versionView.setText(versions[sectionIndex]);
					// Every line of an entry becomes a bullet, so "Fixed A\nAdded B" becomes "*
					// Fixed A\n* Added B"; LITERAL makes the pattern match the newline character
					// as plain text.
					holder.logView.setText("* " + newline.matcher(values[sectionIndex]).replaceAll("\n* "));
				}
			});
			return view;
		}
	}
}
