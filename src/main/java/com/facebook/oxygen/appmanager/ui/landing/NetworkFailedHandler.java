package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.ui.dialog.InstallFailureDialog;

/** Retry on the network failure dialog: fetch the release again behind the download dialog. */
class NetworkFailedHandler implements InstallFailureDialog.ActionCallback {
  private final InstallActivity activity;

  NetworkFailedHandler(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onAction() {
    activity.mDownloadDialog.show();
    activity.reloadAppInfo();
  }
}
