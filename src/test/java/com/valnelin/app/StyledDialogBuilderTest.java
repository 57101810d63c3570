/*
 * Drives StyledDialogBuilder's question, warning, error, list and date-time dialogs on a
 * HostActivity and checks what each button or item does. Every listener appends to results, so the
 * contents and order of that list show which callbacks ran. The helpers idle the main looper after
 * show2 and after each click, so queued UI work finishes before the dialog is inspected; shown
 * returns the latest dialog from ShadowDialog.
 */
package com.valnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.valnelin.R;
import com.valnelin.list.ActivityListAdapter;
import com.valnelin.list.DialogItemClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StyledDialogBuilderTest {
	/**
	 * JUnit makes a new test instance for each test, so this list starts empty every time.
	 */
	private final List<Object> results = new ArrayList<>();
	private BaseActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(BaseActivityTest.HostActivity.class);
	}

	/**
	 * The listener ignores the fragment and records only its id.
	 */
	private BaseDialogFragment.DialogResultListener record(final int id) {
		return fragment -> results.add(id);
	}

	private static Dialog shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void click(final View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void questionDialogButtonsReachTheirListenersWithTheirIds() {
		// One dialog per button, each with all three listeners set.
		for (final int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE }) {
			StyledDialogBuilder.questionDialog(activity).setMessage("Delete?").setNeutralText("Later")
					.setNegativeListener(record(-1)).setNeutralListener(record(0)).setPositiveListener(record(1)).show2();
			click(((AlertDialog) shown()).getButton(button));
		}
		// Negative, neutral and positive were clicked in that order, so their ids come out as -1,
		// 0, 1.
		assertEquals(Arrays.asList(-1, 0, 1), results);
	}

	@Test
	public void warningDialogIsNotCancelableAndErrorDialogFinishesItsHost() {
		StyledDialogBuilder.warningDialog(activity).setMessage("Careful").setPositiveListener(record(1)).show2();
		final Dialog warning = shown();
		// The warning can't be dismissed by back or by a touch outside it.
		assertFalse(shadowOf(warning).isCancelable());
		click(((AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Collections.singletonList(1), results);
		// A warning's button runs its listener but leaves the host running.
		assertFalse(activity.isFinishing());

		// The error dialog has no listener, and pressing its positive button finishes the host
		// activity.
		StyledDialogBuilder.errorDialog(activity).setMessage("Failed").show2();
		click(((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void listDialogRunsTheTappedItemsActionAndCloses() {
		final ActivityListAdapter adapter = new ActivityListAdapter(activity);
		for (final String title : new String[] { "first", "second" }) {
			// ItemContainer is an inner class, so it is created through an adapter instance; its
			// item is then added to items2 by hand.
			final ActivityListAdapter.ItemContainer container = adapter.new ItemContainer();
			container.item.title = title;
			container.item.action = () -> results.add(title);
			adapter.items2.add(container.item);
		}
		StyledDialogBuilder.listDialog(activity, ListDialogContent.Items.from(adapter), new DialogItemClickListener(adapter)).show2();
		final AlertDialog dialog = (AlertDialog) shown();
		// Position 1 holds "second", so only that item's action runs and the dialog closes.
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("second"), results);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void dateTimePickerStepsFromDateToTimeAndReportsWholeMinutes() {
		final Calendar value = Calendar.getInstance();
		// The time is set to 33 seconds so the test can see the seconds being dropped.
		value.set(2020, Calendar.MAY, 17, 10, 42, 33);
		StyledDialogBuilder.dateTimePickerDialog(activity, true, true, value.getTimeInMillis(),
				(fragment, millis) -> results.add(millis)).show2();
		final Dialog dialog = shown();
		// The first positive click only moves from the date step to the time step, so no result is
		// reported yet and the neutral button becomes visible.
		click(dialog.findViewById(R.id.dialogPositive));
		assertTrue(results.isEmpty());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogNeutral).getVisibility());
		// The second positive click reports the chosen value and closes the dialog.
		click(dialog.findViewById(R.id.dialogPositive));
		// The expected value is the same moment with seconds and milliseconds cleared, so 10:42:33
		// is reported as 10:42:00.
		value.set(Calendar.SECOND, 0);
		value.set(Calendar.MILLISECOND, 0);
		assertEquals(Collections.singletonList(value.getTimeInMillis()), results);
		assertFalse(dialog.isShowing());
	}
}
