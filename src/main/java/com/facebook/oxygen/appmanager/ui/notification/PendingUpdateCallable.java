/*
 * Loads the update record for the network selection activity in the background. It looks up the
 * update info store through the activity's injector and returns the store's Optional result for
 * the activity's update id. NetworkSelectionFutureCallback handles the present, absent and failed
 * outcomes.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Optional;

import java.util.concurrent.Callable;

class PendingUpdateCallable implements Callable<Optional<UpdateInfo>> {
  final NetworkSelectionActivity activity;

  PendingUpdateCallable(NetworkSelectionActivity activity) {
    this.activity = activity;
  }

  @Override
  public Optional<UpdateInfo> call() {
    return fetchUpdateInfo();
  }

  public Optional<UpdateInfo> fetchUpdateInfo() {
    return ((UpdateInfoStore)
            InjectorRegistry.getInstance(
                BindingIds.BindingKeys.UPDATE_INFO_STORE, activity.injector))
        .get(activity.updateId);
  }
}
