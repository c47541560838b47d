package com.facebook.oxygen.appmanager.ui.landing;

import android.content.DialogInterface;

/** Backing out of the network choice returns to the download dialog, with nothing started. */
class NetworkCancelHandler implements DialogInterface.OnCancelListener {
  private final InstallActivity activity;

  NetworkCancelHandler(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    activity.mDownloadDialog.show();
  }
}
