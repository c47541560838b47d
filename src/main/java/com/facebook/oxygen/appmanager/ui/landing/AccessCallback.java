package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.ui.dialog.InstallPermissionsDialog;

/** The access dialog's button: it has closed, so go on to the network choice. */
class AccessCallback implements InstallPermissionsDialog.RetryListener {
  private final InstallActivity activity;

  AccessCallback(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onRetry() {
    activity.onAcceptClicked();
  }
}
