/*
 * Receives periodic-work diagnostics: a full summary after a package update, a per-type snapshot
 * of stored times and both queues when a guard alarm fires, and a per-type run summary with time
 * spent, execution count and lists of executed, pending and timed-out names.
 */
package com.facebook.preloads.platform.common.periodicwork;

import java.util.List;

public interface PeriodicWorkReporter {
  /**
   * Timestamps are milliseconds as PeriodicWorkGuard returns them, 0 when never recorded.
   */
  void reportSummary(long batteryLastBinderExecutedMillis, long connectivityLastBinderExecutedMillis, long batteryLastGuardMillis, long connectivityLastGuardMillis, List<PeriodicWorkScheduler.TimerInfo> batteryQueue, List<PeriodicWorkScheduler.TimerInfo> connectivityQueue);
  void reportTypeTimes(PeriodicWorkType type, long batteryLastBinderExecutedMillis, long connectivityLastBinderExecutedMillis, long batteryLastGuardMillis, long connectivityLastGuardMillis, List<PeriodicWorkScheduler.TimerInfo> batteryQueue, List<PeriodicWorkScheduler.TimerInfo> connectivityQueue);
  void reportTypeSummary(PeriodicWorkType type, long timeSpentMillis, int numExecuted, List<String> executed, List<String> pending, List<String> timedout);
}
