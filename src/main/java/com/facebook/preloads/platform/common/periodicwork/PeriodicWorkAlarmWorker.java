/*
 * Runs periodic-work alarm intents on a job queue: callers pass an Intent to dispatchWork, which
 * enqueues it on the JobWorker base, and handleWork later receives it and routes it by action to
 * the lazily resolved PeriodicWorkExecutor. The settings flag is checked on every intent, and when
 * job scheduling is in use the executor's alarms are cancelled instead of any work being done.
 * Unrecognised actions are logged as warnings through the error logger. The nested WorkerInfo
 * exposes this worker to the queue under an id equal to getWorkerId, and the holder names the
 * broadcast receiver class paired with it.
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

public class PeriodicWorkAlarmWorker extends JobWorker {
  private static final String TAG = "PeriodicWorkAlarmWorker";
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<PeriodicWorkExecutor> executor;
  private final Provider<PeriodicWorkSettings> settings;
  private InjectionContext scope;

  /**
   * Looks up the provider bound to this worker's key in the given context; the nested WorkerInfo
   * wraps it so the queue can obtain the worker on demand.
   */
  public static final Provider getProvider(final InjectionContext injectionContext2) {
    return InjectorRegistry.getProvider(BindingKeys.PERIODIC_WORK_ALARM_WORKER_ID, injectionContext2);
  }

  /**
   * The injection scope is entered only while constructing and is exited in finally even if
   * construction throws; the second argument is not used.
   */
  public static final PeriodicWorkAlarmWorker createInstance(InjectionContext injectionContext2, final Object obj) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new PeriodicWorkAlarmWorker(injectionContext2, ContextProviders.getApplicationContext(injectionContext2));
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public static class PeriodicWorkAlarmWorkerProvider extends WorkerInfo {
    public static final PeriodicWorkAlarmWorkerProvider create(final InjectionContext injectionContext2, final Object obj) {
      return new PeriodicWorkAlarmWorkerProvider(PeriodicWorkAlarmWorker.getProvider(injectionContext2));
    }

    public PeriodicWorkAlarmWorkerProvider(final Provider<PeriodicWorkAlarmWorker> provider) {
      super(provider);
    }

    /**
     * Returns the same id string as the outer getWorkerId, since both describe this one worker.
     */
    @Override
    public String getWorkerId() {
      return "appmanager.periodicwork.PeriodicWorkAlarmWorker";
    }
  }

  public static class PeriodicWorkAlarmReceiverHolder {
    public static final Class<? extends BroadcastReceiver> receiverClass = PeriodicWorkAlarmReceiver.class;
  }

  /**
   * All three collaborators are lazy providers, so settings, executor and error logger are
   * resolved only on their first get() inside handleWork.
   */
  public PeriodicWorkAlarmWorker(final InjectionContext injectionContext2, final Context context) {
    super(context);
    this.errorReporter = InjectorRegistry.getLazy(BindingKeys.ERROR_LOGGER, this.scope);
    this.executor = InjectorRegistry.getLazy(BindingKeys.PERIODIC_WORK_EXECUTOR_ID, this.scope);
    this.settings = InjectorRegistry.getLazy(BindingKeys.PERIODIC_WORK_SETTINGS_ID, this.scope);
    this.scope = new InjectionContext(0, injectionContext2);
  }

  /**
   * Package-private so classes in this package can queue an intent, as the bootstrap receiver does
   * after a package update; the work itself happens later in handleWork.
   */
  void dispatchWork(Intent intent) {
    super.enqueue(intent);
  }

  @Override
  protected void handleWork(final Intent intent) {
    DebugLogger.debug(TAG, "onExecuteWork(): %s", intent);

    // When job scheduling is on, every intent is dropped whatever its action after the executor's
    // alarms are cancelled, so a package-replaced intent runs no jobs in this mode.
    if (this.settings.get().useJobScheduler()) {
      DebugLogger.debug(TAG, "onExecuteWork() AlarmScheduler is disabled");
      this.executor.get().cancelAlarms();
      return;
    }

    String action = intent.getAction();

    // After a package replacement, jobs of every PeriodicWorkType are run in enum declaration
    // order, for example BATTERY and then CONNECTIVITY.
    if ("com.facebook.oxygen.appmanager.periodicwork.ALARM_PACKAGE_REPLACED".equals(action)) {
      for (PeriodicWorkType type : PeriodicWorkType.values()) {
        this.executor.get().runJobsOfType(type);
      }
    } else if ("com.facebook.oxygen.appmanager.periodicwork.ALARM_BATTERY_CALLBACK".equals(action)) {
      this.executor.get().onBatteryAlarm();
    } else if ("com.facebook.oxygen.appmanager.periodicwork.ALARM_CONNECTIVITY_CALLBACK".equals(action)) {
      this.executor.get().onConnectivityAlarm();
    } else {
      // Any other action is only logged; calling equals on the literal keeps an intent with a null
      // action from throwing, and its action appears as "null" in the warning.
      DebugLogger.warn(TAG, "onExecuteWork(): unknown intent received=%s", intent);
      this.errorReporter.get().logWarning(TAG + "_UNKNOWN_ACTION", "Unrecognized action = " + action);
    }
  }

  @Override
  protected String getWorkerId() {
    return "appmanager.periodicwork.PeriodicWorkAlarmWorker";
  }
}
