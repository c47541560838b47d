/*
 * Click handler that passes the release it was built with to
 * WebInstallActivity.checkNetworkAndInstall. The release is fixed at construction, so each
 * listener serves one release.
 */
package com.facebook.oxygen.appmanager.webinstall;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import android.view.View;

class PermissionsAcceptListener implements View.OnClickListener {

  final WebInstallActivity activity;

  final ReleaseInfo releaseInfo;

  PermissionsAcceptListener(WebInstallActivity activity, ReleaseInfo releaseInfo) {
    this.activity = activity;
    this.releaseInfo = releaseInfo;
  }

  @Override
  public void onClick(View v) {
    activity.checkNetworkAndInstall(releaseInfo);
  }
}
