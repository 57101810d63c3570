/*
 * A settings entry that edits a custom APN in a dialog. A click opens a styled dialog whose three
 * fields are filled from ApnManager.getApn with its MMSC, proxy and port. The positive button
 * builds a new ApnEntry from the edited fields and hands it to selectionListener, and the negative
 * button only dismisses. CustomApnViews carries the field references from the view factory to the
 * positive listener, so the view must be created before the positive button is pressed.
 */
package com.valnelin.sms.util;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.app.wifi.ApnManager;
import com.google.android.apn.ApnEntry;
import com.valnelin.app.DialogBuilder;
import com.valnelin.app.DialogOptionsAdapter;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.sms.R;

public class ApnPreference extends Preference implements Preference.OnPreferenceClickListener {

    public ApnPreference(final Context context, final AttributeSet attr, final int defStyle) {
        super(context, attr, defStyle);
        // Each constructor registers the preference as its own click listener, so a click reaches
        // onPreferenceClick.
        setOnPreferenceClickListener(this);
    }

    public ApnPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }

    public ApnPreference(final Context context) {
        super(context);
        setOnPreferenceClickListener(this);
    }

    public interface ApnSelectionListener {
        void onApnSelected(final ApnEntry apn);
    }

    /**
     * May be null; the edited APN is then built and dropped.
     */
    public ApnSelectionListener selectionListener;

    @Override
    public boolean onPreferenceClick(final Preference pref) {

        // The cast requires an Activity as the preference's context; any other context throws
        // ClassCastException.
        final Activity activity = (Activity) getContext();

        // Filled by createView and read by the positive listener; both callbacks share this one
        // instance per click.
        final CustomApnViews views = new CustomApnViews();

        final StyledDialogBuilder builder = new StyledDialogBuilder(activity);
        builder.tag = "com.valnelin.DIALOG_DEFAULT";
        builder.attachFragment(new DialogOptionsAdapter(new DialogBuilder.CustomViewFactory() {
            @Override
            public final View createView(final Context context, final LayoutInflater inflater,
                                         final ViewGroup parent) {
                views.container = inflater.inflate(R.layout.dialog_apn_custom, parent, false);
                views.centerField = (EditText) views.container.findViewById(R.id.apnCenter);
                views.proxyField = (EditText) views.container.findViewById(R.id.apnProxy);
                views.portField = (EditText) views.container.findViewById(R.id.apnPort);

                // The current APN is read again each time the dialog view is created, so the
                // fields show the latest stored values.
                final ApnEntry apn = ApnManager.getApn(activity);
                views.centerField.setText(apn.mmsc);
                views.proxyField.setText(apn.proxy);
                views.portField.setText(apn.port);

                return views.container;
            }
        }));
        builder.setNegativeListener(fragment -> fragment.dismiss())
                .setPositiveListener(fragment -> {
                    final ApnEntry apn = new ApnEntry();
                    // name is always "Custom". The other members are read back from the same fields
                    // they were filled into.
                    apn.name = "Custom";
                    apn.mmsc = views.centerField.getText().toString();
                    apn.proxy = views.proxyField.getText().toString();
                    apn.port = views.portField.getText().toString();

                    if (selectionListener != null) {
                        selectionListener.onApnSelected(apn);
                    }
                })
                .show2();

        // Returns false, reporting the click to the preference framework as not consumed.
        return false;
    }

    /**
     * A plain holder; as an inner class it keeps a reference to its ApnPreference.
     */
    final class CustomApnViews {
        View container;
        EditText centerField;
        EditText proxyField;
        EditText portField;
    }
}
