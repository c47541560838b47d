/*
 * Routes the outcome of a release fetch to InstallActivity: the fetched value goes to
 * handleReleaseInfo and any failure goes to handleFetchError.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.google.common.util.concurrent.FutureCallback;

class ReleaseFetchCallback implements FutureCallback<ReleaseInfo> {
  private final InstallActivity activity;

  ReleaseFetchCallback(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onSuccess(ReleaseInfo releaseInfo) {
    // The value is passed on as received, with no null check here.
    activity.handleReleaseInfo(releaseInfo);
  }

  @Override
  public void onFailure(Throwable throwable) {
    activity.handleFetchError(throwable);
  }
}
