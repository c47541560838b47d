package com.facebook.oxygen.appmanager.scheduler.schedulers;

/**
 * Interface for scheduling periodic update checks.
 */
public interface UpdateScheduler {
  /**
   * Run an update check and reschedule.
   *
   * @param initialPeriod whether uses the initial period.
   */
  void reschedule(boolean initialPeriod);

  /**
   * Stop updates.
   */
  void stopUpdates();
}
