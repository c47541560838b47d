package com.facebook.oxygen.appmanager.ui.landing;

/** Runtime permissions: the choice is made from the download dialog. */
class RuntimeNetworkStateSetter implements NetworkStateSetter {
  private final InstallActivity activity;

  RuntimeNetworkStateSetter(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void setNetworkPolicy(int networkPolicy) {
    activity.mDownloadDialog.dismiss();
    activity.startUserInstall(networkPolicy);
  }
}
