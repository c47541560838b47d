/*
 * Supplies the default update interval as an Integer count of minutes, 1440, matching
 * DEFAULT_INTERVAL_MILLIS in SchedulerStateStore.
 */
package com.facebook.oxygen.appmanager.scheduler.a;

import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;

public class UpdateIntervalProvider extends InjectionModule {
  public static final Integer createInstance(InjectionContext injectionContext, Object extra) {
    return getDefaultIntervalMinutes();
  }

  // One day, in minutes.
  static Integer getDefaultIntervalMinutes() {
    return 1440;
  }
}
