package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Activity;
import android.view.View;

import com.facebook.oxygen.appmanager.ui.landing.callbacks.InputListener;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.LoadingCallback;

/**
 * Dismiss listener for an upsell dialog that, on dismiss, also passes the
 * upsell-on-cancel referrer to the activity.
 */
/*package private*/ class CancelUpsellClickListener implements View.OnClickListener {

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
  /*package private*/ CancelUpsellClickListener(
      CancelUpdateDialogFragment dialogFragment, Activity activity) {
    mFragment = dialogFragment;
    mActivity = activity;
  }

  /**
   * Order is onHide, then the fb4a_stub_upsell_on_cancel string, then mFragment.a(). The activity
   * must implement both LoadingCallback and InputListener. A failed cast skips every later step.
   */
  @Override
  public void onClick(View v) {
    ((LoadingCallback) mActivity).onHide();
    ((InputListener)mActivity).onTextChanged(
        "fb4a_stub_upsell_on_cancel");
    mFragment.dismiss();
  }
}
