/*
 * Handles the result of queuing an install for InstallActivity: success keeps and follows the
 * update, while failure closes the progress dialog and shows the failure.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.util.concurrent.FutureCallback;

/** The install was queued: follow it here and in the notification. */
class InstallCallback implements FutureCallback<UpdateInfo> {
  private final InstallActivity activity;

  InstallCallback(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onSuccess(UpdateInfo update) {
    // Set first, since UpdateListenerImpl drops any change whose id differs from mUpdate.
    activity.mUpdate = update;
    activity.startUpdateTracking(update.getUpdateId());
    activity.observeUpdate(update);
  }

  @Override
  public void onFailure(Throwable throwable) {
    activity.mInstallProgressDialog.dismiss();
    activity.showFailure();
  }
}
