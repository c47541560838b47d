package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Activity;

import com.facebook.oxygen.appmanager.ui.landing.callbacks.LoadingCallback;

/**
 * Tells the hosting activity to start loading when the permissions dialog
 * calls back.
 */
/*package private*/ class InstallPermissionsCallback implements
    InstallPermissionsDialog.RetryListener {
  /**
   * The fragment that shows the dialog.
   */
  /*package private*/ final InstallPermissionsFragment mFragment;

  /**
   * The activity that hosts the dialog.
   */
  /*package private*/ final Activity mActivity;

  InstallPermissionsCallback(
      InstallPermissionsFragment fragment, Activity activity) {
    mFragment = fragment;
    mActivity = activity;
  }

  /**
   * Retry turns the host's loading state on. The cast relies on the fragment having already
   * checked that the activity is a LoadingCallback.
   */
  @Override
  public void onRetry() {
    ((LoadingCallback)mActivity).setLoading(true);
  }
}
