package com.facebook.oxygen.appmanager.ui.offline;

import com.google.common.util.concurrent.j;

class CacheResultCallback implements j<Boolean> {
  final OfflineInstallStateTracker owner;
  final Runnable completion;

  CacheResultCallback(OfflineInstallStateTracker owner, Runnable completion) {
    this.owner = owner;
    this.completion = completion;
  }

  @Override
  public void a(Boolean result) {
    // A null result leaves the cache unchanged. Completion runs in both callbacks, including on
    // failure.
    if (result != null) {
      this.owner.jobScheduledCache = result;
    }

    completion.run();
  }

  @Override
  public void a(Throwable t) {
    completion.run();
  }
}
