/*
 * Tracks the action bar, status bar and navigation bar colors of a BaseActivity and animates them
 * when the primary color changes. Each bar keeps a growable stack of colors seeded from the theme.
 * animateToColor and the two setters push onto these stacks. restoreStatusBarColor pops the status
 * bar stack and reapplies the color underneath. Window bar colors are set only on Lollipop and
 * later.
 */
package com.valnelin.app;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.app.ActionBar;
import android.view.Window;

import com.valnelin.R;
import com.valnelin.ThemeAttrs;
import com.valnelin.utils.PlatformCompat;

public final class StatusBarColorizer {
  private final BaseActivity activity;
  private final ColorHistory statusBarColors;
  private final ColorHistory primaryColors;
  private final ColorHistory navigationBarColors;

  StatusBarColorizer(final BaseActivity activity) {
    this.activity = activity;
    statusBarColors = new ColorHistory(ThemeAttrs.getThemeColor(activity, R.attr.statusBarColor));
    primaryColors = new ColorHistory(ThemeAttrs.getThemeColor(activity, R.attr.colorPrimary));
    navigationBarColors = new ColorHistory(ThemeAttrs.getThemeColor(activity, R.attr.navigationBarColor));
  }

  public final void animateToColor(final int primary, final int mask) {
    // Read before the push, so this is the color the transition starts from.
    final int oldPrimary = primaryColors.colors[primaryColors.index];
    final float[] hsv = new float[3];
    Color.colorToHSV(primary, hsv);
    // Scaling the value by 0.6 darkens the color while keeping hue and saturation; for example, a
    // value of 1.0 becomes 0.6.
    hsv[2] *= 0.6F;
    final int darkPrimary = Color.HSVToColor(hsv);
    // Pushed even when unchanged, so every call adds a history entry.
    primaryColors.push(primary);
    // Mask bit 2 darkens the status bar, bit 4 the navigation bar
    final int newStatusBarColor = (mask & 2) == 2 ? darkPrimary : 0;
    final int newNavigationBarColor = (mask & 4) == 4 ? darkPrimary : 0;
    // A repeated color animates nothing, and the bar colors are left untouched too.
    if (oldPrimary != primary) {
      final ActionBar actionBar = activity.getSupportActionBar();
      final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
          new ColorDrawable(oldPrimary),
          new ColorDrawable(primary)
      });
      actionBar.setBackgroundDrawable(transitionDrawable);
      transitionDrawable.startTransition(200);
      if (PlatformCompat.atLeastLollipop) {
        // Zero means the mask bit was off, so that bar keeps its color.
        if (newStatusBarColor != 0) {
          setStatusBarColor2(newStatusBarColor);
        }
        if (newNavigationBarColor != 0) {
          setNavigationBarColor2(newNavigationBarColor);
        }
      }
    }
  }

  @TargetApi(value = 21)
  public final void setStatusBarColor2(final int color) {
    if (PlatformCompat.atLeastLollipop) {
      statusBarColors.push(color);
      activity.getWindow().setStatusBarColor(color);
    }
  }

  @TargetApi(value = 21)
  public final void setNavigationBarColor2(final int color) {
    if (PlatformCompat.atLeastLollipop) {
      navigationBarColors.push(color);
      activity.getWindow().setNavigationBarColor(color);
    }
  }

  @TargetApi(value = 21)
  public final void restoreStatusBarColor() {
    if (PlatformCompat.atLeastLollipop) {
      final Window window = activity.getWindow();
      final ColorHistory history = statusBarColors;
      // The bottom entry, the theme color, is never popped; at index 0 it is simply reapplied.
      if (history.index > 0) {
        history.index--;
        // Shrinks by half once less than a quarter is in use. For example, at length 8, dropping
        // to index 1 (below 2) resizes to 4.
        if (history.index < history.colors.length / 4) {
          history.resize(history.colors.length / 2);
        }
      }
      window.setStatusBarColor(history.colors[history.index]);
    }
  }

  private final class ColorHistory {
    int[] colors;
    int index = 0;

    ColorHistory(final int color) {
      // Length 2 leaves room for one push before the first resize.
      colors = new int[]{ color, 0 };
    }

    final void push(final int newColor) {
      index++;
      // Doubles when index reaches the length. Starting from length 2, the second push grows it to
      // 4.
      if (colors.length == index) {
        resize(colors.length * 2);
      }
      colors[index] = newColor;
    }

    final void resize(final int toSize) {
      final int[] newColors = new int[toSize];
      // Copies only what fits, so shrinking drops entries above the new length.
      System.arraycopy(colors, 0, newColors, 0, Math.min(toSize, colors.length));
      colors = newColors;
    }
  }
}
