package com.facebook.oxygen.appmanager.ui.landing;

/** Install-time permissions: the choice is made once the access dialog was accepted. */
class LegacyNetworkStateSetter implements NetworkStateSetter {
  private final InstallActivity activity;

  LegacyNetworkStateSetter(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void setNetworkPolicy(int networkPolicy) {
    activity.mAccessDialog.dismiss();
    activity.mDownloadDialog.dismiss();
    activity.startUserInstall(networkPolicy);
  }
}
