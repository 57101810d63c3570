/*
 * Dialog fragment whose content is a list. applyArguments hands itemClickListener to the builder
 * before the base class applies its own arguments. The builder reports a picked row through
 * onDismissed, which passes it on to adapterFactory.
 */
package com.valnelin.app;

import android.content.Context;

import com.valnelin.list.ActivityListAdapter;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.list.StyledListAdapter;

/**
 * Styled dialog that shows a list. Item taps go to adapterFactory, which may be null.
 */
public class ListDialogContent extends StyledDialogFragment {

  /**
   * The list content, despite the name.
   */
  ItemClickListener itemClickListener;

  /**
   * The item click callback, despite the name.
   */
  ListAdapterFactory adapterFactory;

  public interface ListAdapterFactory {
    void onItemClick(ListDialogContent dialog, int which);
  }

  public static class ItemClickListener {
    final BaseListAdapter adapter;

    ItemClickListener(final BaseListAdapter adapter) {
      this.adapter = adapter;
    }
  }

  /**
   * Items and ActionAdapter both just wrap an adapter; they differ only in the adapter type they
   * accept.
   */
  public static final class Items {
    public static ItemClickListener from(final ActivityListAdapter adapter) {
      return new ItemClickListener(adapter);
    }
  }

  public static final class ActionAdapter {
    public static ItemClickListener wrap(final BaseListAdapter adapter) {
      return new ItemClickListener(adapter);
    }
  }

  /**
   * Used when the content has no adapter: an empty list.
   */
  static final class ListAdapter2 extends StyledListAdapter {
    /**
     * Neither the context nor the content is used; the list has no rows.
     */
    ListAdapter2(final Context context, final ItemClickListener content) {
      super(new CharSequence[0]);
    }
  }

  @Override
  protected void applyArguments(final DialogBuilder builder) {
    builder.setAdapter(itemClickListener);
    super.applyArguments(builder);
  }

  @Override
  public void onDismissed(final int position) {
    // With no callback set, the picked position is ignored here.
    if (adapterFactory != null) {
      adapterFactory.onItemClick(this, position);
    }
  }
}
