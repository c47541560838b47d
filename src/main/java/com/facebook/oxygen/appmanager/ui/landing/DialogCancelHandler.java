package com.facebook.oxygen.appmanager.ui.landing;

import android.content.DialogInterface;

/** Backing out of the access dialog returns to the download dialog. */
class DialogCancelHandler implements DialogInterface.OnCancelListener {
  private final InstallActivity activity;

  DialogCancelHandler(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    activity.mDownloadDialog.show();
  }
}
