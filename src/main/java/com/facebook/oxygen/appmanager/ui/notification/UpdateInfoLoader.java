/*
 * Loads the UpdateInfo for one update id from UpdateInfoStore when called, returning the store's
 * Optional as is.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Optional;

import java.util.concurrent.Callable;

class UpdateInfoLoader implements Callable {

  final InstallNotificationService service;
  final long updateId;

  UpdateInfoLoader(InstallNotificationService service, long updateId) {
    this.service = service;
    this.updateId = updateId;
  }

  @Override
  public Optional<UpdateInfo> call() {
    // The store is looked up through ServiceLocator with the service's injector at call time, not
    // when the loader is built.
    return ((UpdateInfoStore) ServiceLocator.getInstance(1, UpdateModule.ResourceIds.resourceId59, service.injector))
        .get(updateId);
  }
}
