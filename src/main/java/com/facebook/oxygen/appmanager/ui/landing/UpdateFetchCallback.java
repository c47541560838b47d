/*
 * Receives the stored updates read for one package and hands them, together with that package
 * name, to InstallActivity.onUpdatesFetched.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

/** The stored updates arrived: follow a running one, or offer the download. */
class UpdateFetchCallback implements FutureCallback<List<UpdateInfo>> {
  private final InstallActivity activity;
  private final String packageName;

  UpdateFetchCallback(InstallActivity activity, String packageName) {
    this.activity = activity;
    this.packageName = packageName;
  }

  @Override
  public void onSuccess(List<UpdateInfo> updates) {
    activity.onUpdatesFetched(updates, packageName);
  }

  @Override
  public void onFailure(Throwable throwable) {
    // A failed read is reported under the activity's tag and then treated as having no update, so
    // the screen still moves on.
    activity.mErrorReporter.reportException(InstallActivity.TAG, throwable);
    activity.showNoUpdate();
  }
}
