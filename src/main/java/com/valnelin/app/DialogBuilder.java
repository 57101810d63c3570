package com.valnelin.app;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base interface for {@link StyledDialogFragment} building
 */
public interface DialogBuilder {

  /**
   * Dialog button clicks callback
   */
  interface DialogListener {
    /**
     * Called when a dialog button is clicked or the dialog is cancelled
     *
     * @param result the result id of the button, -1 on cancel
     */
    void onButtonClick(int result);

    /**
     * Called when a list item of the dialog is clicked
     *
     * @param result the position of the clicked item
     */
    void onDismissed(int result);
  }

  /**
   * Factory for custom dialog views
   *
   * @see DialogBuilder#setAdapter(com.valnelin.app.DialogBuilder.CustomViewFactory)
   */
  interface CustomViewFactory {
    /**
     * Called to get custom view of dialog builder.
     *
     * @param context  context to use
     * @param inflater layout inflater to use
     * @param parent   parent of this view
     * @return custom dialog view
     * @see com.valnelin.app.DialogBuilder#setAdapter(com.valnelin.app.DialogBuilder.CustomViewFactory)
     */
    View createView(final Context context, LayoutInflater inflater, final ViewGroup parent);
  }

  /**
   * Create the configured dialog
   *
   * @return the created dialog
   */
  Dialog create();

  /**
   * Set the title resource of the dialog
   *
   * @param title the string resource id
   * @return this builder
   */
  DialogBuilder setTitleRes(int title);

  /**
   * Set the title of the dialog
   *
   * @param title the string
   * @return this builder
   */
  DialogBuilder setTitle(CharSequence title);

  /**
   * Set the icon of the dialog
   *
   * @param resId the dialog icon drawable resource id
   * @return this builder
   */
  DialogBuilder setIcon(int resId);

  /**
   * Set the message of the dialog
   *
   * @param message the message of the dialog
   * @return this builder
   */
  DialogBuilder setMessage(CharSequence message);

  /**
   * Set the neutral button of the dialog
   *
   * @param title the title of the button
   * @return this builder
   */
  DialogBuilder setNeutralButton(CharSequence title);

  /**
   * Set the negative button of the dialog
   *
   * @param title the title of the button
   * @return this builder
   */
  DialogBuilder setNegativeButton(CharSequence title);

  /**
   * Set the positive button of the dialog
   *
   * @param what  the listener result id
   * @param title the title of the button
   * @return this builder
   */
  DialogBuilder setPositiveButton(CharSequence title, int what);

  /**
   * Set the positive button of the dialog
   *
   * @param title the string resource of the button
   * @param what  the listener result id
   * @return this builder
   */
  DialogBuilder setPositiveButtonRes(int title, int what);

  /**
   * Set the list adapter of the dialog. Item clicks are reported to {@link DialogListener#onDismissed(int)}
   *
   * @param callback the item click callback
   * @return this builder
   */
  DialogBuilder setAdapter(ListDialogContent.ItemClickListener callback);

  /**
   * Set the custom view of the dialog
   *
   * @param factory the view factory
   * @return this builder
   */
  DialogBuilder setAdapter(CustomViewFactory factory);

  /**
   * Display date picker with this dialog
   *
   * @return this builder
   */
  DialogBuilder enableDatePicker();

  /**
   * Display time picker with this dialog
   *
   * @return this builder
   */
  DialogBuilder enableTimePicker();

  /**
   * Set the listener of this dialog
   *
   * @param callback the callback
   * @return this builder
   */
  DialogBuilder setListener(DialogListener callback);
}
