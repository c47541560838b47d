/*
 * Routes the result of an UpdateInfo lookup back to InstallNotificationService, together with the
 * intent, start id and update id captured at construction. A present value goes to
 * onTrackedUpdateInfoFetched; an empty result or a failure goes to onUpdateInfoFetchFailed.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.content.Intent;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;

class InstallNotificationCallback implements FutureCallback<Optional<UpdateInfo>> {

  final InstallNotificationService service;
  final Intent intent;
  final int startId;
  final long updateId;

  InstallNotificationCallback(
      InstallNotificationService service, Intent intent, int startId, long updateId) {
    this.service = service;
    this.intent = intent;
    this.startId = startId;
    this.updateId = updateId;
  }

  @Override
  public void onSuccess(Optional<UpdateInfo> result) {
    if (result.isPresent()) {
      service.onTrackedUpdateInfoFetched(intent, startId, result.get());
    } else {
      // An absent result becomes an exception naming the update id, so the service handles it like
      // a thrown failure.
      final IllegalArgumentException exception =
          new IllegalArgumentException("Missing update: " + updateId);
      service.onUpdateInfoFetchFailed(startId, updateId, exception);
    }
  }

  @Override
  public void onFailure(Throwable t) {
    service.onUpdateInfoFetchFailed(startId, updateId, t);
  }
}
