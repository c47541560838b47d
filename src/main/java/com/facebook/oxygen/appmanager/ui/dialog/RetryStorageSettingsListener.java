/*
 * Action callback for RetryDialogFragment that opens the system internal storage settings,
 * starting the intent through the fragment's activityNavigator from the activity stored at
 * construction rather than the fragment's current one.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Activity;
import android.content.Intent;

/*package private*/ class RetryStorageSettingsListener implements
    InstallFailureDialog.ActionCallback {
  /*package private*/ final RetryDialogFragment mFragment;
  /*package private*/ final Activity mActivity;

  RetryStorageSettingsListener(RetryDialogFragment dialog, Activity activity) {
    mFragment = dialog;
    mActivity = activity;
  }

  @Override
  public void onAction() {

    mFragment.activityNavigator.get().startActivity(mActivity,
        new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
  }
}
