/*
 * Runnable that carries the job parameters to processPackages, so startWork can move package
 * processing onto the job executor and return at once.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import android.app.job.JobParameters;

class ProcessQueueTask implements Runnable {
  final OfflineInstallJobSchedulerService service;
  final JobParameters params;

  ProcessQueueTask(OfflineInstallJobSchedulerService service,
      JobParameters params) {
    this.service = service;
    this.params = params;
  }

  @Override
  public void run() {
      this.service.processPackages(this.params);
  }
}
