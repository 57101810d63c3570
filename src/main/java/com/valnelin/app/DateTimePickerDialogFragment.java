/*
 * Dialog fragment for picking a date, a time, or both in one custom view, driven by show flags and
 * a default time in the arguments. createView inflates the layout, fills both pickers and records
 * the flags. onCreateDialog then chooses the first visible picker and sets currentStep. Button
 * listeners in this package read and change the package-private fields and call swapViews to fade
 * between the pickers.
 */
package com.valnelin.app;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.valnelin.R;
import com.valnelin.utils.PlatformCompat;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.Calendar;

/**
 * Styled date/time picker dialog. Date and time could be supplied
 * using the "StyledDialogFragment:EXTRA_DEFAULT_VALUE" extra.
 *
 * @see com.valnelin.app.ThemedDialogBuilderImpl
 * @see android.support.v4.app.DialogFragment
 */
public final class DateTimePickerDialogFragment extends CustomViewDialogFragment {
  Button neutralButton;
  Button positiveButton;
  /**
   * 0 while the date is shown with a time step to follow; 1 when the next positive click confirms.
   */
  int currentStep;
  DatePicker datePicker;
  TimePicker timePicker;
  boolean showDate, showTime;

  /**
   * Date/time picker listener
   */
  public interface OnDateTimeSetListener {
    /**
     * Callback on date/time set
     *
     * @param fragment      this fragment
     * @param dateTimeMills in milliseconds
     */
    void onDateTimeSet(DateTimePickerDialogFragment fragment, long dateTimeMills);
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Buttons must not close the dialog, because the first positive click only moves on to the
    // time step.
    dismissOnAction = false;
  }

  @Override
  protected final DialogBuilder createBuilder() {
    return new ThemedDialogBuilderImpl(getHostActivity(), themeResId);
  }

  /**
   * Fades hideView out and removes it from layout, then fades showView in. The second animation
   * starts only after the first ends.
   */
  final void swapViews(final View hideView, final View showView) {
    ViewPropertyAnimator.animate(hideView).alpha(0F).setListener(new AnimatorListenerAdapter() {
      @Override
      public final void onAnimationEnd(final Animator animator) {
        hideView.setVisibility(View.GONE);
        ViewPropertyAnimator.animate(showView).alpha(1F).setListener(new AnimatorListenerAdapter() {
          @Override
          public final void onAnimationStart(Animator animator) {
            // Alpha is reset before the view is shown, so a view left at full alpha still fades
            // in.
            ViewCompat.setAlpha(showView, 0F);
            showView.setVisibility(View.VISIBLE);
          }
        }).start();
      }
    }).start();
  }

  @Override
  public final Dialog onCreateDialog(final Bundle savedInstanceState) {
    // The pickers and show flags used below are set by createView, so it must run inside
    // super.onCreateDialog.
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    positiveButton = (Button) dialog.findViewById(R.id.dialogPositive);
    neutralButton = (Button) dialog.findViewById(R.id.dialogNeutral);
    if (showDate) {
      datePicker.setVisibility(View.VISIBLE);
      timePicker.setVisibility(View.INVISIBLE);
      neutralButton.setVisibility(View.GONE);
      // With both flags set, the date comes first (step 0). Date only goes straight to the
      // confirming step.
      currentStep = showTime ? 0 : 1;
      // While a time step remains, the positive label names that next step.
      positiveButton.setText(showTime ? R.string.time_picker : android.R.string.ok);
    } else {
      // Time only: the date picker leaves the layout, and one positive click confirms.
      datePicker.setVisibility(View.GONE);
      timePicker.setVisibility(View.VISIBLE);
      neutralButton.setVisibility(View.GONE);
      currentStep = 1;
      positiveButton.setText(android.R.string.ok);
      neutralButton.setVisibility(showDate ? View.VISIBLE : View.GONE);
    }
    return dialog;
  }

  @Override
  protected final void applyArguments(final DialogBuilder builder) {
    // Both picker options are enabled whatever the show flags say; which picker is visible is
    // decided in onCreateDialog.
    builder.setTitleRes(R.string.date_picker);
    builder.enableDatePicker();
    builder.enableTimePicker();
    super.applyArguments(builder);
  }

  @TargetApi(value = 11)
  @Override
  protected final View createView(final Context context, final LayoutInflater inflater, final ViewGroup container) {
    final View view = inflater.inflate(R.layout.styled_date_time, container, false);
    datePicker = (DatePicker) view.findViewById(R.id.datePicker);
    timePicker = (TimePicker) view.findViewById(R.id.timePicker);
    final Bundle arguments = getArguments();
    // Defaults to the current time. The arguments were already checked for null by the superclass
    // before building.
    final long value = arguments.getLong("StyledDialogFragment:EXTRA_DEFAULT_VALUE", System.currentTimeMillis());
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(value);
    // Both default to true, which gives the two-step flow.
    showDate = arguments.getBoolean("StyledDialogFragment:EXTRA_SHOW_DATE", true);
    showTime = arguments.getBoolean("StyledDialogFragment:EXTRA_SHOW_TIME", true);
    if (showDate) {
      datePicker.updateDate(calendar.get(calendar.YEAR), calendar.get(calendar.MONTH), calendar.get(calendar.DAY_OF_MONTH));
      // setCalendarViewShown exists only from API 11, hence the platform check.
      if (PlatformCompat.atLeastHoneycomb) {
        datePicker.setCalendarViewShown(arguments.getBoolean("StyledDialogFragment:EXTRA_SHOW_DATE_CALENDAR", false));
      }
    }
    if (showTime) {
      timePicker.setCurrentHour(calendar.get(calendar.HOUR_OF_DAY));
      timePicker.setCurrentMinute(calendar.get(calendar.MINUTE));
    }
    return view;
  }
}
