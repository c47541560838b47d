/*
 * Action callback for RetryDialogFragment that passes the "fb4a_stub_upsell_on_fail" referrer to
 * the host activity through InputListener; the host must implement it, since the cast is
 * unchecked.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Activity;

import com.facebook.oxygen.appmanager.ui.landing.callbacks.InputListener;

/*package private*/ class RetryTryLiteListener implements InstallFailureDialog.ActionCallback {
  /*package private*/ final RetryDialogFragment mFragment;
  /*package private*/ final Activity mActivity;

  RetryTryLiteListener(RetryDialogFragment fragment, Activity activity) {
    mFragment = fragment;
    mActivity = activity;
  }

  @Override
  public void onAction() {
    ((InputListener)mActivity).onTextChanged(
        "fb4a_stub_upsell_on_fail");
  }
}
