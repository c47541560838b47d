/*
 * Turns guard alarm events into reports and work runs. Each handler fetches the shared scheduler's
 * battery and connectivity job lists through providers and passes them, with the four times, to
 * the reporter. Only the callback path then runs the jobs of the condition it was given. Nothing
 * is cached between calls, so each report shows the queues as they stand at that moment.
 */
package com.facebook.oxygen.appmanager.periodicwork;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkReporter;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkType;

/**
 * Handles the guard alarms of {@link PeriodicWorkGuardService}: reports the guard and condition
 * times it is given together with both work queues, and on a guard callback runs the work of that
 * condition.
 */
public class PeriodicWorkScheduler {
  /**
   * Provider of the common scheduler that owns both work queues; get() is called at each use
   * rather than stored.
   */
  private final Provider<com.facebook.preloads.platform.common.periodicwork.PeriodicWorkScheduler>
      queues;
  private final Provider<PeriodicWorkReporter> reporter;

  /**
   * Returns a new instance on every call rather than a shared one.
   */
  public static final PeriodicWorkScheduler getInstance(InjectionContext injector) {
    return new PeriodicWorkScheduler(injector);
  }

  public PeriodicWorkScheduler(InjectionContext injector) {
    queues = InjectorRegistry.getProvider(BindingIds.BindingKeys.PERIODIC_WORK_SCHEDULER_ID, injector);
    reporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.PERIODIC_WORK_REPORTER_ID, injector);
  }

  /**
   * Reports the times and queues without running any work. The reporter takes the state times
   * before the guard times, the reverse of this method's parameter order.
   */
  public void handleGuardPackageReplaced(long batteryGuard, long connectivityGuard,
      long batteryState, long connectivityState) {
    reporter.get().reportSummary(batteryState, connectivityState, batteryGuard, connectivityGuard,
        queues.get().getJobInfos(PeriodicWorkType.BATTERY),
        queues.get().getJobInfos(PeriodicWorkType.CONNECTIVITY));
  }

  public void handleGuardCallback(PeriodicWorkType condition, long batteryGuard,
      long connectivityGuard, long batteryState, long connectivityState) {
    // Reporting comes before running, so the job lists in the report are the ones that existed
    // before this condition's work ran.
    reporter.get().reportTypeTimes(condition, batteryState, connectivityState, batteryGuard,
        connectivityGuard, queues.get().getJobInfos(PeriodicWorkType.BATTERY),
        queues.get().getJobInfos(PeriodicWorkType.CONNECTIVITY));
    queues.get().runJobsOfType(condition);
  }
}
