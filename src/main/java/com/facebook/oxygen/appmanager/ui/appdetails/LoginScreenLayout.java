/*
 * A FrameLayout whose children never receive touch events, because it intercepts every one.
 */
package com.facebook.oxygen.appmanager.ui.appdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class LoginScreenLayout extends FrameLayout {
  /**
   * The three constructors mirror FrameLayout's and cover creation from code, from XML, and from
   * XML with a default style attribute.
   */
  public LoginScreenLayout(Context context) {
    super(context);
  }

  public LoginScreenLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LoginScreenLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // intercept every touch event so no child view receives it
    return true;
  }
}
