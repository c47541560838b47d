/*
 * Completion listener that sets the next update alarm on the given AlarmManagerScheduler once a
 * check finishes.
 */
package com.facebook.oxygen.appmanager.scheduler.schedulers.alarmmanager;

class UpdateRunnable implements Runnable {
  final AlarmManagerScheduler scheduler;

  UpdateRunnable(AlarmManagerScheduler scheduler) {
    this.scheduler = scheduler;
  }

  @Override
  public void run() {
    scheduler.scheduleNext();
  }
}
