/*
 * Implements PeriodicWorkReporter by writing each report as one info line of the debug log under a
 * fixed tag; nothing is stored, and createInstance builds a new reporter for every injector
 * request.
 */
package com.facebook.preloads.platform.common.periodicwork;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;

import java.util.List;

/**
 * Writes the periodic work reports to the debug log.
 */
public class PeriodicWorkLogReporter implements PeriodicWorkReporter {
  /**
   * Shared by all three log lines, so one tag filter shows every report.
   */
  private static final String TAG = "PeriodicWorkReporter";

  public static final PeriodicWorkLogReporter createInstance(InjectionContext injector, Object obj) {
    return new PeriodicWorkLogReporter();
  }

  @Override
  public void reportSummary(long batteryLastBinderExecutedMillis, long connectivityLastBinderExecutedMillis, long batteryLastGuardMillis, long connectivityLastGuardMillis, List<PeriodicWorkScheduler.TimerInfo> batteryQueue, List<PeriodicWorkScheduler.TimerInfo> connectivityQueue) {
    // Arguments are reordered from the parameter list so each value sits by its own label: battery
    // executed, guard and queue, then the same three for connectivity; queues print as their List
    // toString.
    DebugLogger.info(TAG, "summary battery executed=%d guard=%d queue=%s; connectivity executed=%d guard=%d queue=%s",
        batteryLastBinderExecutedMillis, batteryLastGuardMillis, batteryQueue,
        connectivityLastBinderExecutedMillis, connectivityLastGuardMillis, connectivityQueue);
  }

  @Override
  public void reportTypeTimes(PeriodicWorkType type, long batteryLastBinderExecutedMillis, long connectivityLastBinderExecutedMillis, long batteryLastGuardMillis, long connectivityLastGuardMillis, List<PeriodicWorkScheduler.TimerInfo> batteryQueue, List<PeriodicWorkScheduler.TimerInfo> connectivityQueue) {
    DebugLogger.info(TAG, "guard %s: battery executed=%d guard=%d queue=%s; connectivity executed=%d guard=%d queue=%s",
        type, batteryLastBinderExecutedMillis, batteryLastGuardMillis, batteryQueue,
        connectivityLastBinderExecutedMillis, connectivityLastGuardMillis, connectivityQueue);
  }

  @Override
  public void reportTypeSummary(PeriodicWorkType type, long timeSpentMillis, int numExecuted, List<String> executed, List<String> pending, List<String> timedout) {
    // Labels follow the format, not the parameter names: timeSpentMillis fills "ran at",
    // numExecuted "unreported runs", pending "cancelled" and timedout "crashed".
    DebugLogger.info(TAG, "%s ran at %d (unreported runs %d): executed=%s cancelled=%s crashed=%s",
        type, timeSpentMillis, numExecuted, executed, pending, timedout);
  }
}
