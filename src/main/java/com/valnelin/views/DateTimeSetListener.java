/*
 * Bridges the picker dialog to DateTimePreference: the picked time in milliseconds is persisted as
 * the preference value, and the fragment argument is ignored.
 */
package com.valnelin.views;

import com.valnelin.app.DateTimePickerDialogFragment;

/**
 * Stores the picked date and time in its DateTimePreference.
 */
final class DateTimeSetListener implements DateTimePickerDialogFragment.OnDateTimeSetListener {
    private final DateTimePreference preference;

    DateTimeSetListener(final DateTimePreference preference) {
        this.preference = preference;
    }

    @Override
    public void onDateTimeSet(final DateTimePickerDialogFragment fragment, final long dateTimeMills) {
        preference.persistValue(dateTimeMills);
    }
}
