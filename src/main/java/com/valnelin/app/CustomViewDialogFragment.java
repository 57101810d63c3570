package com.valnelin.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract public class CustomViewDialogFragment extends StyledDialogFragment {
  @Override
  protected void applyArguments(final DialogBuilder builder) {
    // Set before the base arguments, so title, message and buttons come from the arguments while
    // the subclass provides the body.
    builder.setAdapter(CustomViewDialogFragment.this::createView);
    super.applyArguments(builder);
  }

  /**
   * Called to get custom view of dialog builder.
   *
   * @param context  context to use
   * @param inflater layout inflater to use
   * @param parent   parent of this view
   * @return custom dialog view
   * @see com.valnelin.app.DialogBuilder#setAdapter(com.valnelin.app.DialogBuilder.CustomViewFactory)
   */
  abstract protected View createView(Context context, LayoutInflater inflater, ViewGroup parent);
}
