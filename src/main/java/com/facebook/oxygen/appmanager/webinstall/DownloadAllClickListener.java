/*
 * Click handler for the install download dialog. It starts the update flow for the stored release
 * with the ALL download-network constant, then dismisses the dialog.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.view.View;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.ui.dialog.InstallDownloadDialog;

/** Starts the download on any network and dismisses the dialog. */
class DownloadAllClickListener implements View.OnClickListener {

  final WebInstallActivity activity;

  final ReleaseInfo releaseInfo;

  final InstallDownloadDialog dialog;

  DownloadAllClickListener(
      WebInstallActivity activity, ReleaseInfo releaseInfo, InstallDownloadDialog dialog) {
    this.activity = activity;
    this.releaseInfo = releaseInfo;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    // DownloadWifiClickListener is the same handler with the WIFI constant; this argument is the
    // only difference between the two.
    activity.startUpdateFlow(releaseInfo, ProtocolConstants.DownloadNetworks.ALL);
    dialog.dismiss();
  }
}
