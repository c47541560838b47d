/*
 * Draws a standard progress bar mirrored when the view's layout direction is right-to-left, by
 * rotating the canvas around the view centre while the superclass draws; other directions draw
 * unchanged.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.content.Context;
import android.graphics.Canvas;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A {@link ProgressBar} with i18n support.
 *
 * Draws progress bar in RTL correctly.
 */
public class ProgressBarCompat extends ProgressBar {

  public ProgressBarCompat(Context context) {
    super(context);
  }

  public ProgressBarCompat(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ProgressBarCompat(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onDraw(Canvas canvas) {
    final boolean rtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
    if (rtl) {
      canvas.save();
      // Turning 180 degrees about the centre, for example (100, 5) in a 200x10 view, flips the bar
      // both ways, so it fills from the right; integer division rounds odd sizes down.
      canvas.rotate(180, getWidth() / 2, getHeight() / 2);
    }

    super.onDraw(canvas);

    if (rtl) {
      // The restore pairs with the save above, so drawing that runs after this method is not
      // rotated.
      canvas.restore();
    }
  }
}
