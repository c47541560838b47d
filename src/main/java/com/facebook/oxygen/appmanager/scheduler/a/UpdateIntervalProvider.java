package com.facebook.oxygen.appmanager.scheduler.a;

import com.facebook.inject.AbstractProvider;
import com.facebook.inject.InjectionContext2;

public class UpdateIntervalProvider extends AbstractProvider {
  /**
   * Supplies the interval in minutes, while SchedulerStateStore keeps intervals in milliseconds.
   */
  public static final Integer createInstance(InjectionContext2 injectionContext, Object extra) {
    return getDefaultIntervalMinutes();
  }

  // One day, in minutes.
  static Integer getDefaultIntervalMinutes() {
    return 1440;
  }
}
