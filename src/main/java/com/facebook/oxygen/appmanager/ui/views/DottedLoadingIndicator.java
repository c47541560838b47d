package com.facebook.oxygen.appmanager.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;

import com.facebook.R;

/**
 * Draws a 5-dot loading indicator that highlights one dot at a time.
 */
public class DottedLoadingIndicator extends View {

  // Radius of each dot
  private final int dotRadius;
  /**
   * Height and radius are raw pixels. The height is twice the radius, so each dot spans the full
   * height.
   */
  private final int height;
  private final int dotCount;
  int selectedIndex;

  public DottedLoadingIndicator(Context context) {
    super(context);
    dotRadius = 16;
    height = 32;
    dotCount = 5;
    this.selectedIndex = 0;
  }

  public DottedLoadingIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    dotRadius = 16;
    height = 32;
    dotCount = 5;
    this.selectedIndex = 0;
  }

  public DottedLoadingIndicator(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);
    dotRadius = 16;
    height = 32;
    dotCount = 5;
    this.selectedIndex = 0;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawDots(canvas);
  }

  /**
   * Draws each dot at a fixed position, the selected one in white and the others in the dark color
   */
  private void drawDots(Canvas canvas) {
    Paint paint = new Paint();

    for (int i = 0; i < dotCount; ++i) {
      if (i == selectedIndex) {
        paint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
      } else {
        paint.setColor(
            ContextCompat.getColor(getContext(), R.color.loading_indicator_dark));
      }
      // The center y equals the radius, so each dot touches the top edge and, at height 32, the
      // bottom edge.
      canvas.drawCircle(getDotCenterX(i), dotRadius, dotRadius, paint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // The parent's measure specs are overridden. With 5 dots of radius 16 the size is 288 by 32
    // px.
    setMeasuredDimension(getTotalWidth(), height);
  }

  /**
   * Starts the repeating animation that redraws the dots.
   */
  public void startLoading() {
    // Each 150 ms cycle repeats forever. The animation itself only triggers a redraw on each
    // frame; the listener is given this view.
    Animation dotAnimation = new DotAnimation();
    dotAnimation.setDuration(150);
    dotAnimation.setRepeatCount(Animation.INFINITE);
    dotAnimation.setInterpolator(new LinearInterpolator());
    dotAnimation.setAnimationListener(new DottedLoadingIndicatorAnimationListener(this));
    startAnimation(dotAnimation);
  }

  private int getDotCenterX(int dotIndex) {
    // Dot centers are four radii apart, starting one radius from the left edge
    return (dotRadius * 4) * dotIndex + dotRadius;
  }

  /**
   * The width from the left edge of the first dot to the right edge of the last dot.
   */
  private int getTotalWidth() {
    // For 5 dots of radius 16: 4 * 64 + 2 * 16 = 288. The last center is at 272, and its right
    // edge is at 288.
    return (dotCount - 1) * (dotRadius * 4) + 2 * dotRadius;
  }

  /**
   * An animation that redraws the indicator on every animation frame
   */
  private class DotAnimation extends Animation {

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      super.applyTransformation(interpolatedTime, t);
      invalidate();
    }
  }
}
