package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Activity;

import com.facebook.oxygen.appmanager.ui.landing.callbacks.LoadingCallback;

/*package private*/ class RetryDialogRetryListener implements
    InstallFailureDialog.ActionCallback {

  /*package private*/ final RetryDialogFragment mFragment;

  /**
   * The activity that hosts the dialog.
   */
  /*package private*/ final Activity mActivity;

  RetryDialogRetryListener(RetryDialogFragment fragment, Activity activity) {
    mFragment = fragment;
    mActivity = activity;
  }

  /**
   * Retry calls onShow on the host. The cast throws ClassCastException unless the activity
   * implements LoadingCallback.
   */
  @Override
  public void onAction() {
    ((LoadingCallback)mActivity).onShow();
  }
}
