/*
 * Activity base whose window is stretched to full width on each start when a subclass returns true
 * from isWidthMatchParent. The height still wraps the content.
 */
package com.valnelin.app;

import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

/**
 * Dialog that can stretch to the full window width
 */
abstract public class FullWidthAppCompatDialog extends AppCompatActivity {
  @Override
  protected void onStart() {
    super.onStart();
    if (isWidthMatchParent()) {
      getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  /**
   * Off by default.
   */
  protected boolean isWidthMatchParent() {
    return false;
  }
}
