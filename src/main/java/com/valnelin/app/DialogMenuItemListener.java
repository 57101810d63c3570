/*
 * Toolbar menu listener that dismisses the given dialog fragment whichever item is picked, and
 * reports the click as handled.
 */
package com.valnelin.app;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Closes the dialog when an item of its toolbar menu is picked.
 */
public final class DialogMenuItemListener implements Toolbar.OnMenuItemClickListener {
  private final SmartDialogFragment dialog;

  public DialogMenuItemListener(final SmartDialogFragment dialog) {
    this.dialog = dialog;
  }

  @Override
  public final boolean onMenuItemClick(final MenuItem item) {
    dialog.dismiss();
    return true;
  }
}
