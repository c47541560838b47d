package com.facebook.oxygen.appmanager.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A button bar that switches to vertical orientation when any of its visible text views needs more
 * than one line of text.
 */
public class DialogButtonBar extends LinearLayout {
  public DialogButtonBar(Context context) {
    super(context);
  }

  public DialogButtonBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DialogButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    //A measure pass is already necessary to tell whether some text view is multiline or not.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // This method only ever sets VERTICAL and never switches back to horizontal.
    if (hasMultiLineTextView()) {
      setOrientation(VERTICAL);
      //re-measure so that the frame takes into account the change in orientation
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * Retrieve a list of all text views that are currently visible. A text view is visible if and only
   * if it and all of its containing parent traversable up to the layout are both visible
   */
  private List<TextView> getAllVisibleTextViews() {
    // Breadth-first walk starting from this bar's direct children. The bar itself is never
    // checked.
    Queue<View> views = new LinkedList<>();
    List<TextView> ret = new LinkedList<>();
    enqueueChildren(views, this);
    while (!views.isEmpty()) {
      View e = views.remove();
      if (e instanceof TextView && e.getVisibility() == VISIBLE) {
        ret.add((TextView) e);
      }
      if (e instanceof ViewGroup && e.getVisibility() == VISIBLE) {
        enqueueChildren(views, (ViewGroup) e);
      }
    }
    return ret;
  }

  private void enqueueChildren(Queue<View> queue, ViewGroup v) {
    for (int i = 0; i < v.getChildCount(); i++) {
      queue.add(v.getChildAt(i));
    }
  }

  private boolean hasMultiLineTextView() {
    for (TextView v : getAllVisibleTextViews()) {
      // Relies on the first measure pass having built each text view's layout.
      if (v.getLayout().getLineCount() > 1) {
        return true;
      }
    }
    return false;
  }
}
