/*
 * Callable run on the tracker's background executor. It asks the scheduler whether the package has
 * a pending install, and CacheResultCallback receives its Boolean result.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import java.util.concurrent.Callable;

class ScheduledCheckCallable implements Callable<Boolean> {
  final OfflineInstallStateTracker tracker;
  final String packageName;

  ScheduledCheckCallable(OfflineInstallStateTracker tracker,
      String packageName) {
    this.tracker = tracker;
    this.packageName = packageName;
  }

  @Override
  public Boolean call() {
    return this.tracker.isInstallScheduled(packageName);
  }
}
