package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Activity;
import android.view.View;

import com.facebook.oxygen.appmanager.ui.landing.callbacks.LoadingCallback;

/*package private*/ class ActionDismissListener implements View.OnClickListener {

  /**
   * Reference to the dialog so that it may be dismissed.
   */
  /*package private*/ final CancelUpdateDialogFragment mFragment;

  /**
   * The activity that hosts the dialog.
   */
  /*package private*/ final Activity mActivity;

  /**
   * Main constructor that simply stores the dialog and the activity locally.
   *
   * @param dialogFragment dialog that will be dismissed once the button is
   *     pressed.
   * @param activity The activity that hosts the dialog.
   */
  /*package private*/ ActionDismissListener(
      CancelUpdateDialogFragment dialogFragment,
      Activity activity) {
    mFragment = dialogFragment;
    mActivity = activity;
  }

  /**
   * onHide runs before mFragment.a(). If the activity is not a LoadingCallback, the cast throws
   * and a() is never reached.
   */
  @Override
  public void onClick(View v) {
    ((LoadingCallback) mActivity).onHide();
    mFragment.dismiss();
  }
}
