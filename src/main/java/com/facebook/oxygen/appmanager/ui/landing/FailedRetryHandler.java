package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.ui.dialog.InstallFailureDialog;

/** Retry on the failure dialog: the download dialog again, with a fresh release fetch. */
class FailedRetryHandler implements InstallFailureDialog.ActionCallback {
  private final InstallActivity activity;

  FailedRetryHandler(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onAction() {
    activity.retryDownload();
  }
}
