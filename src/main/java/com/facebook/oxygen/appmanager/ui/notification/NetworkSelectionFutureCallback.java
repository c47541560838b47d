/*
 * Handles the result of loading an update record for the network selection activity. A found
 * record opens the network dialog. A missing record or a failed load falls back to launching the
 * stub install and finishing the activity.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;

/** The callback for when we load the update info. */
class NetworkSelectionFutureCallback implements FutureCallback<Optional<UpdateInfo>> {
  final NetworkSelectionActivity activity;

  NetworkSelectionFutureCallback(NetworkSelectionActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onSuccess(Optional<UpdateInfo> updateInfoOptional) {
    if (updateInfoOptional.isPresent()) {
      activity.showNetworkDialog(updateInfoOptional.get());
    } else {
      activity.launchStubInstall();
      activity.finish();
    }
  }

  @Override
  public void onFailure(Throwable t) {
    activity.launchStubInstall();
    activity.finish();
  }
}
