/*
 * Positive-button handler that advances the date/time picker. On step 0 it fades from the date
 * picker to the time picker, shows the neutral button and relabels the positive button. Otherwise
 * it builds a timestamp from the visible pickers, reports it and dismisses.
 */
package com.valnelin.app;

import android.view.View;

import java.util.Calendar;

final class DateTimeConfirmListener implements BaseDialogFragment.DialogResultListener {
  private final DateTimePickerDialogFragment fragment;
  private final DateTimePickerDialogFragment.OnDateTimeSetListener listener;

  DateTimeConfirmListener(final DateTimePickerDialogFragment fragment, final DateTimePickerDialogFragment.OnDateTimeSetListener listener) {
    this.fragment = fragment;
    this.listener = listener;
  }

  @Override
  public final void onDialogResult(final BaseDialogFragment dismisser) {
    final DateTimePickerDialogFragment dialogFragment = fragment;
    final DateTimePickerDialogFragment.OnDateTimeSetListener dateTimeListener = listener;
    // Step 0 means the date has been chosen and the time step still follows.
    if (dialogFragment.currentStep == 0) {
      dialogFragment.currentStep = 1;
      dialogFragment.swapViews(dialogFragment.datePicker, dialogFragment.timePicker);
      dialogFragment.neutralButton.setVisibility(View.VISIBLE);
      dialogFragment.positiveButton.setText(android.R.string.ok);
    } else {
      final Calendar calendar = Calendar.getInstance();
      // Fields from a hidden picker keep the current values from Calendar.getInstance.
      if (dialogFragment.showDate) {
        calendar.set(dialogFragment.datePicker.getYear(), dialogFragment.datePicker.getMonth(), dialogFragment.datePicker.getDayOfMonth());
      }
      if (dialogFragment.showTime) {
        calendar.set(Calendar.HOUR_OF_DAY, dialogFragment.timePicker.getCurrentHour());
        calendar.set(Calendar.MINUTE, dialogFragment.timePicker.getCurrentMinute());
      }
      // Seconds and milliseconds are zeroed, so picking 9:30 yields a time exactly on the minute.
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      dateTimeListener.onDateTimeSet(dialogFragment, calendar.getTimeInMillis());
      // The dialog is dismissed here because the fragment turns off dismissOnAction.
      dismisser.dismiss();
    }
  }
}
