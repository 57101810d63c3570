/*
 * Holds a styled dialog's content in fields filled by chained setters. create() inflates the
 * styled_dialog layout into a new Dialog with the given theme. It fills or hides the title,
 * message, custom view container, list and three buttons, sets paddings by which text parts are
 * visible, and hides the button row when no button is set. Button clicks and list row taps report
 * to this builder's callback through ButtonClickListener and DialogListViewListener.
 */
package com.valnelin.app;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valnelin.R;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.views.list.SmartListView;

import java.io.Serializable;

/**
 * Builds a dialog with the given theme from the styled dialog layout.
 */
final class ThemedDialogBuilderImpl extends BaseDialogBuilder {

    /**
     * A button's label plus the code sent to the callback on click. The positive button takes the
     * caller's code, neutral always uses 0 and negative always uses -1.
     */
    static final class ButtonSpec implements Serializable {

        CharSequence text;
        int action;

        private ButtonSpec(CharSequence text, int action) {
            this.text = text;
            this.action = action;
        }
    }

    CharSequence message;
    CharSequence title;
    int iconRes;

    /**
     * When set, create shows the list view, using listConfig's own adapter or, if that is null, a
     * ListAdapter2 built from listConfig.
     */
    ListDialogContent.ItemClickListener listConfig;
    /**
     * Optional factory for a view placed in the custom view container.
     */
    DialogBuilder.CustomViewFactory adapter;

    ButtonSpec positiveButton;
    ButtonSpec neutralButton;
    ButtonSpec negativeButton;

    /**
     * The same theme wraps the context given to the superclass and styles the Dialog itself.
     */
    private final int themeResId;

    ThemedDialogBuilderImpl(Context context, int themeResId) {
        super(new ContextThemeWrapper(context, themeResId));
        this.themeResId = themeResId;
    }

    @Override
    public final DialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public final DialogBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    @Override
    public final DialogBuilder setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    @Override
    public final DialogBuilder setAdapter(DialogBuilder.CustomViewFactory adapter) {
        this.adapter = adapter;
        return this;
    }

    @Override
    public final DialogBuilder setAdapter(ListDialogContent.ItemClickListener listConfig) {
        this.listConfig = listConfig;
        return this;
    }

    @Override
    public final DialogBuilder setPositiveButton(CharSequence text, int actionResult) {
        positiveButton = new ButtonSpec(text, actionResult);
        return this;
    }

    @Override
    public final DialogBuilder setNeutralButton(CharSequence text) {
        neutralButton = new ButtonSpec(text, 0);
        return this;
    }

    @Override
    public final DialogBuilder setNegativeButton(CharSequence text) {
        negativeButton = new ButtonSpec(text, -1);
        return this;
    }

    private LayoutInflater inflater;

    /**
     * Created lazily from the themed context and shared by create and the custom view factory.
     */
    private LayoutInflater getInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        return inflater;
    }

    @Override
    public final Dialog create() {
        Dialog dialog = new Dialog(context, themeResId);

        // Build custom view
        View inflate = getInflater().inflate(R.layout.styled_dialog, null, false);
        Context context = this.context;

        TextView dialogTitle = (TextView) inflate.findViewById(R.id.dialogTitle);
        // A null or empty title hides the title view, and with it the icon, which is drawn only as
        // the title's left compound drawable.
        if (TextUtils.isEmpty(title)) {
            dialogTitle.setVisibility(View.GONE);
        } else {
            dialogTitle.setText(title);
            if (iconRes != 0) {
                dialogTitle.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            }
        }
        TextView dialogMessage = (TextView) inflate.findViewById(R.id.dialogMessage);
        if (TextUtils.isEmpty(message)) {
            dialogMessage.setVisibility(View.GONE);
        } else {
            dialogMessage.setText(message);
        }

        // Paddings depend on which of title and message are shown
        Resources resources = context.getResources();
        int grid6Px = resources.getDimensionPixelSize(R.dimen.grid_6);
        int grid4Px = resources.getDimensionPixelSize(R.dimen.grid_4);

        // Both shown: the title gets grid_6 on top and sides with grid_4 below, and the message
        // gets no top padding. Only the message shown: grid_4 top and bottom. Only the title
        // shown: the same title padding as above. Neither shown: paddings are left as inflated.
        if (dialogTitle.getVisibility() == View.VISIBLE && dialogMessage.getVisibility() == View.VISIBLE) {
            dialogTitle.setPadding(grid6Px, grid6Px, grid6Px, grid4Px);
            dialogMessage.setPadding(grid6Px, 0, grid6Px, grid4Px);
        } else {
            boolean titleGone = dialogTitle.getVisibility() == View.GONE;
            boolean messageGone = dialogMessage.getVisibility() == View.GONE;

            if (titleGone) {
                dialogMessage.setPadding(grid6Px, grid4Px, grid6Px, grid4Px);

            } else if (messageGone) {
                dialogTitle.setPadding(grid6Px, grid6Px, grid6Px, grid4Px);
            }
        }

        // The custom view is added with match-parent width and wrap-content height.
        if (adapter != null) {
            final FrameLayout dialogCustomViewContainer = (FrameLayout) inflate.findViewById(R.id
                    .dialogCustomViewContainer);
            View contentView = adapter.createView(context, getInflater(), dialogCustomViewContainer);
            dialogCustomViewContainer.setVisibility(View.VISIBLE);
            dialogCustomViewContainer.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (listConfig != null) {
            // Setup list view with the list
            SmartListView listView = (SmartListView)inflate.findViewById(R.id.dialogListView);
            listView.setVisibility(View.VISIBLE);
            BaseListAdapter adapter = listConfig.adapter != null ? listConfig.adapter :
                    new ListDialogContent.ListAdapter2(context, listConfig);
            // Replaces the adapter's click listener so row taps reach this builder's callback with
            // the row position.
            adapter.clickListener = new DialogListViewListener(this);
            listView.attachAdapter(adapter);
        }

        // Each hidden button adds 1. Example: only a positive button gives 1 + 1 + 0 = 2, so the
        // row stays; no buttons gives 3, and the container is hidden.
        int gone = 0;
        gone += bindButton(inflate, neutralButton, R.id.dialogNeutral);
        gone += bindButton(inflate, negativeButton, R.id.dialogNegative);
        gone += bindButton(inflate, positiveButton, R.id.dialogPositive);

        if (gone == 3) {
            // Hide the button container when no button is shown
            inflate.findViewById(R.id.dialogButtonContainer).setVisibility(View.GONE);
        }

        dialog.setContentView(inflate);
        return dialog;
    }

    /**
     * With a spec, sets the label and click listener and returns 0. Without one, hides the button
     * and returns 1.
     */
    private int bindButton(View rootView, ButtonSpec button, int buttonId) {
        Button buttonView = (Button)rootView.findViewById(buttonId);
        if (button != null) {
            buttonView.setText(button.text);
            buttonView.setOnClickListener(ButtonClickListener.create(this, button));
            return 0;
        } else {
            buttonView.setVisibility(View.GONE);
        }
        return 1;
    }
}
