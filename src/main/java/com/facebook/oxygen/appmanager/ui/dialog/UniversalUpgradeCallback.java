/*
 * Primary action of the upgrade dialog that clears the host's loading state through
 * LoadingCallback; UniversalUpgradeDialogFragment checks that the host implements it.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Activity;

import com.facebook.oxygen.appmanager.ui.landing.callbacks.LoadingCallback;

/*package private*/ class UniversalUpgradeCallback implements InstallDownloadDialog.ActionCallback {
  /*package private*/ final UniversalUpgradeDialogFragment mFragment;
  /*package private*/ final Activity mActivity;

  UniversalUpgradeCallback(UniversalUpgradeDialogFragment dialog, Activity activity) {
    mFragment = dialog;
    mActivity = activity;
  }

  @Override
  public void onAction() {
    ((LoadingCallback)mActivity).setLoading(/* loading */ false);
  }
}
