/*
 * Action callback for RetryDialogFragment that opens the system Wi-Fi settings through the
 * fragment's activityNavigator, taking the activity from the fragment at click time.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.content.Intent;

/*package private*/ class RetryWifiSettingsListener implements
    InstallFailureDialog.ActionCallback {

  /*package private*/ final RetryDialogFragment mFragment;

  RetryWifiSettingsListener(RetryDialogFragment dialog) {
    mFragment = dialog;
  }

  @Override
  public void onAction() {
    mFragment.activityNavigator.get().startActivity(mFragment.getActivity(),
        new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
  }
}
