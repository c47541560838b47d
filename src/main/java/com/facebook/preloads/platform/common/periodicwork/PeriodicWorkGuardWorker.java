/*
 * Runs guard actions on a job queue: dispatchWork enqueues an intent and handleWork later routes
 * it by action. A package-replaced intent reports a summary of stored execution and guard times
 * plus both job queues, then has PeriodicWorkGuard cancel and recreate its guard alarms. A battery
 * or connectivity guard callback reports the times for that type and then makes the scheduler run
 * that type's jobs. Unknown actions are only logged. Times come from PeriodicWorkGuard's stored
 * preferences and queue contents from PeriodicWorkScheduler, all through lazy providers.
 */
package com.facebook.preloads.platform.common.periodicwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.jobqueue.JobWorker;
import com.facebook.oxygen.common.jobqueue.WorkerInfo;

public class PeriodicWorkGuardWorker extends JobWorker {
  private static final String TAG = "PeriodicWorkGuardWorker";
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<PeriodicWorkScheduler> queues;
  private final Provider<PeriodicWorkReporter> reporter;
  private final Provider<PeriodicWorkGuard> guard;
  private InjectionContext scope;

  /**
   * Provider for this worker's binding key in the given context, wrapped by the nested WorkerInfo
   * so the queue can build the worker on demand.
   */
  public static final Provider getProvider(final InjectionContext injectionContext2) {
    return InjectorRegistry.getProvider(BindingKeys.PERIODIC_WORK_GUARD_WORKER_ID, injectionContext2);
  }

  /**
   * The injection scope is entered only for construction and exited in finally; obj is not used.
   */
  public static final PeriodicWorkGuardWorker createInstance(InjectionContext injectionContext2, final Object obj) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new PeriodicWorkGuardWorker(injectionContext2, ContextProviders.getApplicationContext(injectionContext2));
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public static class PeriodicWorkGuardWorkerProvider extends WorkerInfo {
    public static final PeriodicWorkGuardWorkerProvider create(final InjectionContext injectionContext2, final Object obj) {
      return new PeriodicWorkGuardWorkerProvider(PeriodicWorkGuardWorker.getProvider(injectionContext2));
    }

    public PeriodicWorkGuardWorkerProvider(final Provider<PeriodicWorkGuardWorker> provider) {
      super(provider);
    }

    /**
     * Same id string as the outer getWorkerId.
     */
    @Override
    public String getWorkerId() {
      return "appmanager.periodicwork.PeriodicWorkGuardWorker";
    }
  }

  /**
   * PeriodicWorkGuard passes this receiver class when it sets, checks and cancels guard alarms, so
   * all three refer to the same target.
   */
  public static class PeriodicWorkGuardReceiverHolder {
    public static final Class<? extends BroadcastReceiver> receiverClass = PeriodicWorkGuardReceiver.class;
  }

  public PeriodicWorkGuardWorker(final InjectionContext injectionContext2, final Context context) {
    super(context);
    this.errorReporter = InjectorRegistry.getLazy(BindingKeys.ERROR_LOGGER, this.scope);
    this.queues = InjectorRegistry.getLazy(BindingKeys.PERIODIC_WORK_SCHEDULER_ID, this.scope);
    this.reporter = InjectorRegistry.getLazy(BindingKeys.PERIODIC_WORK_REPORTER_ID, this.scope);
    this.guard = InjectorRegistry.getLazy(BindingKeys.PERIODIC_WORK_GUARD_ID, this.scope);
    this.scope = new InjectionContext(0, injectionContext2);
  }

  /**
   * Package-private entry used by the bootstrap receiver after a package update; the intent is
   * handled later in handleWork.
   */
  void dispatchWork(final Intent intent) {
    super.enqueue(intent);
  }

  @Override
  protected void handleWork(final Intent intent) {
    DebugLogger.debug(TAG, "onExecuteWork(): %s", intent);

    String action = intent.getAction();

    // The summary is reported before reschedule2 because rescheduling may overwrite the stored
    // last-guard times, so the report shows the values from before the reset.
    if ("com.facebook.oxygen.appmanager.periodicwork.GUARD_PACKAGE_REPLACED".equals(action)) {
      reportAll();
      this.guard.get().reschedule2();
    } else if ("com.facebook.oxygen.appmanager.periodicwork.GUARD_BATTERY_CALLBACK".equals(action)) {
      // The report is taken before the jobs run, so it reflects times and queue contents as they
      // were when the guard alarm fired.
      reportType(PeriodicWorkType.BATTERY);
      this.queues.get().runJobsOfType(PeriodicWorkType.BATTERY);
    } else if ("com.facebook.oxygen.appmanager.periodicwork.GUARD_CONNECTIVITY_CALLBACK".equals(action)) {
      reportType(PeriodicWorkType.CONNECTIVITY);
      this.queues.get().runJobsOfType(PeriodicWorkType.CONNECTIVITY);
    } else {
      // Any other action, including a missing one, is logged as a warning and otherwise ignored.
      DebugLogger.warn(TAG, "onExecuteWork(): unknown intent received=%s", intent);
      this.errorReporter.get()
          .logWarning(TAG + "_UNKNOWN_ACTION", "Unrecognized action = " + action);
    }
  }

  /**
   * Passes all four stored timestamps, each 0 if never written, and the timer infos of both
   * queues.
   */
  private void reportAll() {
    this.reporter.get()
        .reportSummary(
            this.guard.get().getBatteryLastExecuted(),
            this.guard.get().getConnectivityLastExecuted(),
            this.guard.get().getBatteryLastGuard(),
            this.guard.get().getConnectivityLastGuard(),
            this.queues.get().getJobInfos(PeriodicWorkType.BATTERY),
            this.queues.get().getJobInfos(PeriodicWorkType.CONNECTIVITY));
  }

  /**
   * Sends the same data as reportAll plus the type that fired; both types' times and queues are
   * included regardless of which one triggered.
   */
  private void reportType(PeriodicWorkType periodicWorkType) {
    this.reporter.get()
        .reportTypeTimes(
            periodicWorkType,
            this.guard.get().getBatteryLastExecuted(),
            this.guard.get().getConnectivityLastExecuted(),
            this.guard.get().getBatteryLastGuard(),
            this.guard.get().getConnectivityLastGuard(),
            this.queues.get().getJobInfos(PeriodicWorkType.BATTERY),
            this.queues.get().getJobInfos(PeriodicWorkType.CONNECTIVITY));
  }

  @Override
  protected String getWorkerId() {
    return "appmanager.periodicwork.PeriodicWorkGuardWorker";
  }
}
