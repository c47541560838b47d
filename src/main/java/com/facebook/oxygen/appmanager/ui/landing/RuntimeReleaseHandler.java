package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;

/**
 * Runtime permissions: the app asks for its permissions itself, so there is no access dialog and
 * the release only has to be kept for the install.
 */
class RuntimeReleaseHandler implements ReleaseStateHandler {
  final InstallActivity activity;

  RuntimeReleaseHandler(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onRelease(ReleaseInfo releaseInfo) {
    activity.mRelease = releaseInfo;
    // The user already chose a network and waits on the progress dialog.
    if (activity.mInstallProgressDialog.isShowing()) {
      activity.onInstallRequested(activity.mNetworkPolicy);
    }
  }

  @Override
  public void onNoRelease() {
    activity.mDownloadDialog.dismiss();
    activity.mInstallProgressDialog.dismiss();
    activity.mUnavailableDialog.show();
  }

  @Override
  public void onError(Throwable throwable) {
    activity.mDownloadDialog.dismiss();
    activity.mInstallProgressDialog.dismiss();
    if (activity.mErrorFilter.isNetworkException(throwable)) {
      activity.mNetworkFailedDialog.show();
    } else {
      activity.showFailure();
    }
  }
}
