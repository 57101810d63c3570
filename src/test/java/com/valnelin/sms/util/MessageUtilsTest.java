/*
 * Checks MessageUtils.formatRelativeDate against days counted back from today: today, yesterday, a
 * weekday name, a full date, and a date in a format set in preferences. It also checks that
 * smsLength counts message parts rather than characters.
 */
package com.valnelin.sms.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.format.DateUtils;

import com.valnelin.sms.fonts.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilsTest {

	@Test
	public void datesAreLabelledByDistanceFromToday() {
		final Application app = RuntimeEnvironment.getApplication();
		final AppPreferences prefs = AppPreferences.initialize(app);
		final Calendar noon = Calendar.getInstance();
		// Noon is used so that subtracting whole days, even across a one-hour clock change, lands
		// well inside the intended day.
		noon.set(Calendar.HOUR_OF_DAY, 12);
		final long today = noon.getTimeInMillis();
		assertEquals("Today", MessageUtils.formatRelativeDate(app, today).toString());
		assertEquals("Yesterday", MessageUtils.formatRelativeDate(app, today - DateUtils.DAY_IN_MILLIS).toString());
		// Three days back is labelled with the English weekday name.
		noon.add(Calendar.DAY_OF_YEAR, -3);
		assertEquals(noon.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, java.util.Locale.ENGLISH),
				MessageUtils.formatRelativeDate(app, noon.getTimeInMillis()).toString());
		// Only the date changes, so the time stays at noon. A date this far back gets the "dd MMM
		// yyyy" form.
		noon.set(2001, Calendar.MARCH, 5);
		assertEquals("05 Mar 2001", MessageUtils.formatRelativeDate(app, noon.getTimeInMillis()).toString());
		// Once customDateFormat is set, it replaces the default format for the same timestamp.
		prefs.getPreferences("Preferences").newEditor().setString("customDateFormat", "yyyy-MM-dd").apply();
		assertEquals("2001-03-05", MessageUtils.formatRelativeDate(app, noon.getTimeInMillis()).toString());
	}

	@Test
	public void smsLengthCountsParts() {
		assertEquals(0, MessageUtils.smsLength(""));
		assertEquals(1, MessageUtils.smsLength("Hello"));
		// A char array starts as all '\0', so the replace yields 161 'a' characters. That is one
		// more than a single 160-character part, so it counts as 2 parts.
		assertEquals(2, MessageUtils.smsLength(new String(new char[161]).replace('\0', 'a')));
	}
}
