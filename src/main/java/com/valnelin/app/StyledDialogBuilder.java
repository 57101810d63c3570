/*
 * Collects dialog settings as keys in one argument Bundle and binds that bundle to a single
 * BaseDialogFragment, then shows the fragment. The label and flag setters only write bundle keys.
 * The listener setters call into dialogFragment, so a fragment must be attached before they run.
 * The static factories return preset builders, each with its own tag, icon, buttons and fragment
 * subclass. show2 replaces any fragment already shown under the same tag in a support
 * FragmentActivity; on any other Activity it shows the fragment directly.
 */
package com.valnelin.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.valnelin.R;
import com.valnelin.ThemeAttrs;

/**
 * Builds styled dialog fragments and shows them.
 *
 * The arguments are bound to {@link #dialogFragment} when it is attached.
 */
public final class StyledDialogBuilder {

    /**
     * Every setting lives here under StyledDialogFragment:EXTRA_* keys. attachFragment passes this
     * same Bundle instance to setArguments.
     */
    public final Bundle arguments = new Bundle();
    /**
     * show2 uses this tag to find and replace an earlier dialog. Each factory sets its own tag,
     * but questionDialog and yesNoDialog share one.
     */
    public String tag = "com.valnelin.StyledDialog";

    public BaseDialogFragment dialogFragment;

    /**
     * When true, show2 puts the show transaction on the back stack.
     */
    boolean addToBackStack;

    private final Activity activity;

    public StyledDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must run before any set*Listener call, because those add listeners to this fragment.
     */
    public final void attachFragment(BaseDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
        this.dialogFragment.setArguments(this.arguments);
    }

    public final StyledDialogBuilder setTitleRes(int titleRes) {
        return setTitle(activity.getString(titleRes));
    }

    public final StyledDialogBuilder setTitle(CharSequence title) {
        arguments.putCharSequence("StyledDialogFragment:EXTRA_TITLE", title);
        return this;
    }

    public final StyledDialogBuilder setTitleIcon(int titleIcon) {
        arguments.putInt("StyledDialogFragment:EXTRA_TITLE_ICON_RES", titleIcon);
        return this;
    }

    /**
     * Looks up the attribute in the dialog theme chosen by resolveTheme and stores the resource id
     * it points to. An unresolved attribute stores 0. The TypedArray is recycled even if
     * setTitleIcon throws.
     */
    private StyledDialogBuilder setTitleIconFromAttr(int attr) {
        final int themeRes = resolveTheme(activity, arguments);
        final TypedArray a = activity.obtainStyledAttributes(themeRes, new int[]{attr});
        try {
            return setTitleIcon(a.getResourceId(0, 0));
        } finally {
            a.recycle();
        }
    }

    public final StyledDialogBuilder setMessageRes(int messageRes) {
        return setMessage(activity.getString(messageRes));
    }

    public final StyledDialogBuilder setMessage(CharSequence message) {
        arguments.putCharSequence("StyledDialogFragment:EXTRA_MESSAGE", message);
        return this;
    }

    public final StyledDialogBuilder setNeutralRes(int neutralRes) {
        return setNeutralText(activity.getString(neutralRes));
    }

    public final StyledDialogBuilder setNeutralText(CharSequence neutralText) {
        arguments.putCharSequence("StyledDialogFragment:EXTRA_NEUTRAL_TEXT", neutralText);
        return this;
    }

    /**
     * Registers the listener under code 0. Unlike the negative and positive setters, it adds no
     * default label.
     */
    public final StyledDialogBuilder setNeutralListener(BaseDialogFragment.DialogResultListener neutralListener) {
        dialogFragment.addListener(0, neutralListener);
        return this;
    }

    public final StyledDialogBuilder setNegativeRes(int negativeRes) {
        return setNegativeText(activity.getString(negativeRes));
    }

    public final StyledDialogBuilder setNegativeText(CharSequence negativeText) {
        arguments.putCharSequence("StyledDialogFragment:EXTRA_NEGATIVE_TEXT", negativeText);
        return this;
    }

    /**
     * With no label yet, the negative button gets the platform Cancel string; a later
     * setNegativeText still replaces it. The listener is registered under code -1.
     */
    public final StyledDialogBuilder setNegativeListener(BaseDialogFragment.DialogResultListener negativeListener) {
        if (!arguments.containsKey("StyledDialogFragment:EXTRA_NEGATIVE_TEXT")) {
            arguments.putCharSequence("StyledDialogFragment:EXTRA_NEGATIVE_TEXT",
                    activity.getString(android.R.string.cancel));
        }
        dialogFragment.addListener(-1, negativeListener);
        return this;
    }

    public final StyledDialogBuilder setPositiveRes(int positiveRes) {
        return setPositiveText(activity.getString(positiveRes));
    }

    public final StyledDialogBuilder setPositiveText(CharSequence positiveText) {
        arguments.putCharSequence("StyledDialogFragment:EXTRA_POSITIVE_TEXT", positiveText);
        return this;
    }

    /**
     * With no label yet, the positive button gets the platform OK string. The listener is
     * registered under code 1.
     */
    public final StyledDialogBuilder setPositiveListener(BaseDialogFragment.DialogResultListener positiveListener) {
        if (!arguments.containsKey("StyledDialogFragment:EXTRA_POSITIVE_TEXT")) {
            arguments.putCharSequence("StyledDialogFragment:EXTRA_POSITIVE_TEXT",
                    activity.getString(android.R.string.ok));
        }
        dialogFragment.addListener(1, positiveListener);
        return this;
    }

    public final StyledDialogBuilder setCancelable(boolean cancelable) {
        arguments.putBoolean("StyledDialogFragment:EXTRA_FRAGMENT_CANCELABLE", cancelable);
        return this;
    }

    public final void show2() {
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity)activity;
            FragmentManager manager = fragmentActivity.getSupportFragmentManager();
            // Removing an existing fragment with the same tag in the same transaction means
            // showing again replaces the earlier dialog instead of stacking a second one.
            Fragment currentFragment = manager.findFragmentByTag(tag);
            FragmentTransaction ft = manager.beginTransaction();
            if (currentFragment != null) {
                ft.remove(currentFragment);
            }
            if (addToBackStack) {
                ft.addToBackStack(null);
            }
            dialogFragment.show(ft, tag);

        } else {
            // Outside a FragmentActivity, the object returned by show(activity) is shown at once,
            // with no tag lookup or back stack.
            dialogFragment.show(activity).show();
        }
    }

    /**
     * Resolution order: an explicit EXTRA_THEME, then the activity theme's materialDialogTheme
     * attribute, then Sdl_Theme_Light when that attribute resolves to 0. Example: no EXTRA_THEME
     * and an unset attribute give R.style.Sdl_Theme_Light.
     */
    static int resolveTheme(Activity activity, Bundle arguments) {
        if (arguments.containsKey("StyledDialogFragment:EXTRA_THEME")) {
            return arguments.getInt("StyledDialogFragment:EXTRA_THEME");
        }
        int theme = ThemeAttrs.getAttrResourceId(activity, R.attr.materialDialogTheme);
        if (theme == 0) {
            // Fall back to the default dialog theme
            theme = R.style.Sdl_Theme_Light;
        }
        return theme;
    }

    public static StyledDialogBuilder defaultDialog(Activity activity) {
        final StyledDialogBuilder result = new StyledDialogBuilder(activity);
        result.tag = "com.valnelin.DIALOG_DEFAULT";
        result.attachFragment(new StyledDialogFragment());
        return result;
    }

    public static StyledDialogBuilder messageDialog(Activity activity) {
        final StyledDialogBuilder result = new StyledDialogBuilder(activity);
        result.tag = "com.valnelin.DIALOG_MESSAGE";
        result.setTitleIcon(android.R.drawable.ic_menu_info_details);
        result.setPositiveRes(android.R.string.ok);
        result.attachFragment(new StyledDialogFragment());
        return result;
    }

    public static StyledDialogBuilder warningDialog(Activity activity) {
        final StyledDialogBuilder result = new StyledDialogBuilder(activity);
        result.tag = "com.valnelin.DIALOG_WARNING";
        // The icon comes from the theme's dialogAlertIcon attribute. The preset starts
        // non-cancelable.
        result.setTitleIconFromAttr(R.attr.dialogAlertIcon);
        result.setPositiveRes(android.R.string.ok);
        result.setCancelable(false);
        result.attachFragment(new StyledDialogFragment());
        return result;
    }

    public static StyledDialogBuilder errorDialog(Activity activity) {
        // Reuses the warning preset, changing only the tag and storing positive action code 2 for
        // the fragment to interpret.
        final StyledDialogBuilder result = warningDialog(activity);
        result.tag = "com.valnelin.DIALOG_ERROR";
        result.arguments.putInt("StyledDialogFragment:EXTRA_POSITIVE_ACTION", 2);
        return result;
    }

    public static StyledDialogBuilder questionDialog(Activity activity) {
        final StyledDialogBuilder result = new StyledDialogBuilder(activity);
        result.tag = "com.valnelin.DIALOG_QUESTION";
        result.setTitleIconFromAttr(R.attr.dialogQuestionIcon);
        result.setPositiveRes(android.R.string.ok);
        result.setNegativeRes(android.R.string.cancel);
        result.attachFragment(new StyledDialogFragment());
        return result;
    }

    public static StyledDialogBuilder yesNoDialog(Activity activity) {
        final StyledDialogBuilder result = new StyledDialogBuilder(activity);
        // Uses the same tag as questionDialog, so showing one removes a visible instance of the
        // other.
        result.tag = "com.valnelin.DIALOG_QUESTION";
        result.setTitleIconFromAttr(R.attr.dialogQuestionIcon);
        result.setPositiveRes(android.R.string.yes);
        result.setNegativeRes(android.R.string.no);
        result.attachFragment(new StyledDialogFragment());
        return result;
    }

    /**
     * The adapter factory and item listener are set as fields on the ListDialogContent fragment,
     * not stored in the arguments bundle.
     */
    public static StyledDialogBuilder listDialog(Activity activity,
                                                 ListDialogContent.ItemClickListener itemClickListener,
                                                 ListDialogContent.ListAdapterFactory adapterFactory) {
        final StyledDialogBuilder result = new StyledDialogBuilder(activity);
        result.tag = "com.valnelin.DIALOG_LIST_VIEW";
        final ListDialogContent dialogFragment = new ListDialogContent();
        dialogFragment.adapterFactory = adapterFactory;
        dialogFragment.itemClickListener = itemClickListener;
        result.attachFragment(dialogFragment);
        return result;
    }

    public static StyledDialogBuilder dateTimePickerDialog(Activity activity,
                                                           boolean showDate,
                                                           boolean showTime,
                                                           long value,
                                                           DateTimePickerDialogFragment.OnDateTimeSetListener listener) {
        final StyledDialogBuilder result = new StyledDialogBuilder(activity);
        result.tag = "com.valnelin.DIALOG_DATE_TIME_PICKER";
        final DateTimePickerDialogFragment dateTimePickerFragment = new DateTimePickerDialogFragment();
        // Listeners are registered for codes 0, -1 and 1 before the fragment is attached. Only the
        // code 1 listener receives the caller's OnDateTimeSetListener.
        dateTimePickerFragment.addListener(0, new SwitchToTimeStepListener(dateTimePickerFragment));
        dateTimePickerFragment.addListener(-1, DismissListener.getInstance());
        dateTimePickerFragment.addListener(1, new DateTimeConfirmListener(dateTimePickerFragment, listener));
        result.arguments.putBoolean("StyledDialogFragment:EXTRA_SHOW_DATE", showDate);
        result.arguments.putBoolean("StyledDialogFragment:EXTRA_SHOW_TIME", showTime);
        result.arguments.putBoolean("StyledDialogFragment:EXTRA_SHOW_DATE_CALENDAR", false);
        // A value of 0 means no preset time, so the current clock time is used. Any other value is
        // stored unchanged.
        result.arguments.putLong("StyledDialogFragment:EXTRA_DEFAULT_VALUE", value == 0L ? System.currentTimeMillis() : value);
        result.attachFragment(dateTimePickerFragment);
        return result;
    }

    public static StyledDialogBuilder licenseErrorDialog(Activity activity, String reason) {
        final StyledDialogBuilder result = warningDialog(activity);
        result.tag = "com.valnelin.DIALOG_LICENSE_ERROR";
        // Example: reason "X" gives "X", a blank line, then the pro_only text. A null reason gives
        // only the pro_only text.
        final StringBuilder message = new StringBuilder(reason == null ? "" : reason + "\n\n");
        message.append(activity.getString(R.string.pro_only,
                activity.getString(R.string.app_name)));
        result.setTitleRes(R.string.pro_title).setMessage(message.toString());
        // Overrides the non-cancelable setting inherited from warningDialog.
        result.setCancelable(true);
        // warningDialog has already attached a fragment, so the listener can be added here. The OK
        // label from the preset is kept.
        result.setPositiveListener(SmsDebugListener.getInstance());
        result.setNegativeRes(android.R.string.cancel);
        return result;
    }

    public static StyledDialogBuilder progressDialog(Activity activity) {
        final StyledDialogBuilder result = new StyledDialogBuilder(activity);
        result.tag = "com.valnelin.DIALOG_PROGRESS";
        final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        // Progress dialogs start indeterminate.
        result.arguments.putBoolean("StyledDialogFragment:EXTRA_PROGRESS_INDETERMINATE", true);
        result.attachFragment(progressDialogFragment);
        return result;
    }
}
