/*
 * Runnable that holds a package and reason for OfflineInstallJobScheduler.cancelInstall, so
 * cancelInstallAsync can hand the cancel to the scheduler's executor.
 */
package com.facebook.oxygen.appmanager.ui.offline;

class CancelInstallTask implements Runnable {
  final OfflineInstallJobScheduler scheduler;
  final String packageName;
  final String reason;

  CancelInstallTask(OfflineInstallJobScheduler scheduler,
      String packageName,
      String reason) {
    this.scheduler = scheduler;
    this.packageName = packageName;
    this.reason = reason;
  }

  @Override
  public void run() {
      this.scheduler.cancelInstall(packageName, reason);
  }
}
