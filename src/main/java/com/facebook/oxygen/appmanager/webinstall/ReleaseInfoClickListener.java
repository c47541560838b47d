/*
 * Click handler that reports an install request to WebInstallActivity.onInstallRequested. It
 * passes the release captured at construction and holds no other state.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.view.View;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;

class ReleaseInfoClickListener implements View.OnClickListener {

  final WebInstallActivity activity;

  final ReleaseInfo releaseInfo;

  ReleaseInfoClickListener(WebInstallActivity activity, ReleaseInfo releaseInfo) {
    this.activity = activity;
    this.releaseInfo = releaseInfo;
  }

  @Override
  public void onClick(View v) {
    activity.onInstallRequested(releaseInfo);
  }
}
