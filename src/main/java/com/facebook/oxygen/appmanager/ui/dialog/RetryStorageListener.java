/*
 * Action callback for RetryDialogFragment that hands the "insufficient_storage_dialog" referrer to
 * the host activity through InputListener; the host must implement that interface or the cast
 * throws ClassCastException.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Activity;

import com.facebook.oxygen.appmanager.ui.landing.callbacks.InputListener;

/*package private*/ class RetryStorageListener implements InstallFailureDialog.ActionCallback {
  /*package private*/ final RetryDialogFragment mFragment;
  /*package private*/ final Activity mActivity;

  RetryStorageListener(RetryDialogFragment dialog, Activity activity) {
    mFragment = dialog;
    mActivity = activity;
  }

  @Override
  public void onAction() {
    ((InputListener)mActivity).onTextChanged("insufficient_storage_dialog");
  }
}
