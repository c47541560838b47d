/*
 * A click listener that holds the ActionCompletedActivity it was built with and finishes that
 * activity on any click; ActionCompletedActivity attaches it to its done button.
 */
package com.facebook.oxygen.appmanager.crashmanager;

import android.view.View;

/**
 * Finish the containing {@link ActionCompletedActivity} on view click.
 */
class ActionCompletedDoneListener implements View.OnClickListener {

  final ActionCompletedActivity activity;

  ActionCompletedDoneListener(ActionCompletedActivity containingActivity) {
    activity = containingActivity;
  }

  @Override
  public void onClick(View v) {
    activity.finish();
  }
}
