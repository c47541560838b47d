package com.facebook.oxygen.appmanager.updateownership;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.util.concurrent.FutureCallback;

/**
 * Hands the ready update (null when there is none) to the activity and marks the lookup done, so
 * that continue either installs it or shows the failure dialog.
 */
class UpdateInfoCallback implements FutureCallback<UpdateInfo> {
  final UpdateOwnershipActivity activity;

  UpdateInfoCallback(UpdateOwnershipActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onSuccess(UpdateInfo updateInfo) {
    activity.pendingUpdateInfo = updateInfo;
    activity.isUpdateReady = true;
  }

  @Override
  public void onFailure(Throwable t) {
    activity.errorReporter.get().logError("UpdateOwnershipActivity_FETCH_UPDATE_INFO_FAILED", t);
    activity.isUpdateReady = true;
  }
}
