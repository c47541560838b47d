/*
 * Runnable for scheduleInstallAsync. On the executor it schedules the job with no delay, unless
 * hasPendingInstall already reports the package pending, in which case the existing record and job
 * are left as they are.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJob;

class ScheduleInstallTask implements Runnable {
  final OfflineInstallJobScheduler scheduler;
  final InstallJob installItem;

  ScheduleInstallTask(OfflineInstallJobScheduler scheduler,
      InstallJob installItem) {
    this.scheduler = scheduler;
    this.installItem = installItem;
  }

  @Override
  public void run() {
    if (this.scheduler.hasPendingInstall(installItem.getPackageName())) {
      return;
    }

    this.scheduler.scheduleJob(installItem, 0);
  }
}
