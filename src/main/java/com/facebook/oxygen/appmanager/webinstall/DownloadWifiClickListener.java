/*
 * Click handler for the install download dialog that starts the update flow for the stored release
 * with the WIFI download-network constant, then dismisses the dialog. DownloadAllClickListener is
 * the same apart from that constant.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.view.View;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.ui.dialog.InstallDownloadDialog;

class DownloadWifiClickListener implements View.OnClickListener {

  final WebInstallActivity activity;

  final ReleaseInfo releaseInfo;

  final InstallDownloadDialog dialog;

  DownloadWifiClickListener(
      WebInstallActivity activity, ReleaseInfo releaseInfo, InstallDownloadDialog dialog) {
    this.activity = activity;
    this.releaseInfo = releaseInfo;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    activity.startUpdateFlow(releaseInfo, ProtocolConstants.DownloadNetworks.WIFI);
    dialog.dismiss();
  }
}
