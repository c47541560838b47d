/*
 * Runnable that sends the scheduler's periodic stats and health reports when an executor runs it,
 * via UpdateSchedulerUseCase.reportPeriodicStats.
 */
package com.facebook.oxygen.appmanager.scheduler;

class PeriodicReportTask implements Runnable {
  final UpdateSchedulerUseCase scheduler;

  PeriodicReportTask(UpdateSchedulerUseCase scheduler) {
    super();
    this.scheduler = scheduler;
  }

  @Override
  public void run() {
    scheduler.reportPeriodicStats();
  }
}
