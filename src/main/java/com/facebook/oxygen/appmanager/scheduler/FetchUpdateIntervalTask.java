/*
 * Runnable that refreshes the scheduler's update interval when an executor runs it, via
 * UpdateSchedulerUseCase.fetchUpdateInterval.
 */
package com.facebook.oxygen.appmanager.scheduler;

class FetchUpdateIntervalTask implements Runnable {
  final UpdateSchedulerUseCase scheduler;

  FetchUpdateIntervalTask(UpdateSchedulerUseCase scheduler) {
    super();
    this.scheduler = scheduler;
  }

  @Override
  public void run() {
    scheduler.fetchUpdateInterval();
  }
}
