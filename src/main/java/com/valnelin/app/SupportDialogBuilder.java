/*
 * Adapts the support AlertDialog.Builder to DialogBuilder: each setter passes its value on and
 * returns this for chaining, and create builds the dialog from everything set so far. Buttons and
 * list rows call the inherited callback when clicked. Custom views and list adapters are created
 * at the moment they are set.
 */
package com.valnelin.app;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

import com.valnelin.list.BaseListAdapter;

/**
 * DialogBuilder over the support builder. Button clicks are forwarded to callback as result ids.
 */
final class SupportDialogBuilder extends BaseDialogBuilder {
  private final AlertDialog.Builder builder;

  SupportDialogBuilder(final Context context) {
    super(context);
    builder = new AlertDialog.Builder(context);
  }

  @Override
  public final Dialog create() {
    return builder.create();
  }

  @Override
  public final DialogBuilder setTitle(final CharSequence message) {
    builder.setTitle(message);
    return this;
  }

  @Override
  public final DialogBuilder setIcon(final int resId) {
    builder.setIcon(resId);
    return this;
  }

  @Override
  public final DialogBuilder setMessage(final CharSequence message) {
    builder.setMessage(message);
    return this;
  }

  @Override
  public final DialogBuilder setNeutralButton(final CharSequence title) {
    // callback is read at click time, so setListener may follow these calls. Neutral reports 0,
    // negative -1 (the same as cancel) and positive the caller's id.
    builder.setNeutralButton(title, (dialog, which) -> callback.onButtonClick(0));
    return this;
  }

  @Override
  public final DialogBuilder setNegativeButton(final CharSequence title) {
    builder.setNegativeButton(title, (dialog, which) -> callback.onButtonClick(-1));
    return this;
  }

  @Override
  public final DialogBuilder setPositiveButton(final CharSequence title, final int what) {
    // what is captured when the button is set, so the positive button reports the id it was given.
    builder.setPositiveButton(title, (dialog, which) -> callback.onButtonClick(what));
    return this;
  }

  @Override
  public final DialogBuilder setAdapter(final CustomViewFactory callback) {
    // The custom view is created immediately with a null parent.
    builder.setView(callback.createView(context, LayoutInflater.from(context), null));
    return this;
  }

  @Override
  public final DialogBuilder setAdapter(final ListDialogContent.ItemClickListener listener) {
    // Falls back to ListAdapter2 when the listener carries no adapter. Item positions go to
    // onDismissed.
    final BaseListAdapter adapter = listener.adapter == null
      ? new ListDialogContent.ListAdapter2(context, listener)
      : listener.adapter;
    // createAdapter is called once, here; AlertDialog dismisses itself after a row pick, and
    // callback then receives the row index.
    builder.setAdapter(adapter.createAdapter(), (dialog, which) -> callback.onDismissed(which));
    return this;
  }
}
