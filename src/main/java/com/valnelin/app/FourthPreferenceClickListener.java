/*
 * Preference click listener that sends each click, whatever the preference, to
 * SmartPreferenceActivity.onOtherAppsClick with the binding captured in create. It returns that
 * method's boolean as the handled flag.
 */
package com.valnelin.app;

import android.preference.Preference;

final class FourthPreferenceClickListener implements Preference.OnPreferenceClickListener {

    private final PreferenceBinder.PreferenceBinding target;

    private FourthPreferenceClickListener(PreferenceBinder.PreferenceBinding target) {
        this.target = target;
    }

    public static Preference.OnPreferenceClickListener create(PreferenceBinder.PreferenceBinding target) {
        return new FourthPreferenceClickListener(target);
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return SmartPreferenceActivity.onOtherAppsClick(target);
    }
}
