/*
 * Neutral-button handler that sends the date/time picker back to its date step. It resets
 * currentStep to 0 and fades from the time picker to the date picker. It makes the neutral button
 * invisible while keeping its space, and relabels the positive button for the time step.
 */
package com.valnelin.app;

import android.view.View;

import com.valnelin.R;

final class SwitchToTimeStepListener implements BaseDialogFragment.DialogResultListener {
  private final DateTimePickerDialogFragment fragment;

  @Override
  public final void onDialogResult(final BaseDialogFragment dismisser) {
    fragment.currentStep = 0;
    fragment.swapViews(fragment.timePicker, fragment.datePicker);
    fragment.neutralButton.setVisibility(View.INVISIBLE);
    fragment.positiveButton.setText(R.string.time_picker);
  }

  SwitchToTimeStepListener(final DateTimePickerDialogFragment fragment) {
    this.fragment = fragment;
  }
}
