package com.facebook.oxygen.appmanager.thirdparty;

import com.facebook.inject.InjectionContext;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Sync of the third-party apps' settings, which the scheduler's update cycle waits for when one is
 * pending. Nothing in the app asks for such a sync, so none is ever pending.
 */
public class AppSyncManager {

  public static final AppSyncManager create(InjectionContext injector, Object unused) {
    return new AppSyncManager();
  }

  public boolean isSyncPending() {
    return false;
  }

  public ListenableFuture<Void> startSync() {
    return Futures.immediateFuture(null);
  }
}
