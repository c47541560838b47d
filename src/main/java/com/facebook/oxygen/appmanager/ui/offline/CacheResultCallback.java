/*
 * Receives the result of the background check started by
 * OfflineInstallStateTracker.checkJobScheduled, stores a non-null result in the tracker's cached
 * scheduled flag, and then runs the caller's completion.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import com.google.common.util.concurrent.FutureCallback;

class CacheResultCallback implements FutureCallback<Boolean> {
  final OfflineInstallStateTracker owner;
  final Runnable completion;

  CacheResultCallback(OfflineInstallStateTracker owner, Runnable completion) {
    this.owner = owner;
    this.completion = completion;
  }

  @Override
  public void onSuccess(Boolean result) {
    if (result != null) {
      this.owner.jobScheduledCache = result;
    }

    completion.run();
  }

  @Override
  public void onFailure(Throwable t) {
    // A failed check leaves the cached flag unchanged, but the completion still runs.
    completion.run();
  }
}
