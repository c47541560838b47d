/*
 * Builds the ALARM_FORCE_SYNC_CHECK intent, which carries a request id and caller name, and runs
 * it through the job queue. The intent is either enqueued at once or wrapped in a PendingIntent
 * that FirstPartyForceSyncManager hands to AlarmManager. When the job runs, handleWork sends the
 * intent to handleForceSyncCheck. That method asks the manager to verify the request and mark it
 * processed, so a request that was both re-enqueued at boot and fired by its alarm acts only once.
 * Only on success does it log an analytics event and call stopScheduling on the SchedulerManager.
 */
package com.facebook.oxygen.appmanager.firstparty.settings;

import com.facebook.inject.ContextProviders;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.scheduler.SchedulerManager;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.jobqueue.JobWorker;
import com.facebook.oxygen.common.jobqueue.WorkerInfo;

/**
 * Job worker that executes the forced-sync check. It has the following role:
 *   1) Build the intents used to trigger the sync check, now (scheduleForceSync) or later in
 *   time through an alarm.
 *   2) Process sync check requests (handleForceSyncCheck) and hand them to the scheduler.
 */
public class FirstPartyForceSyncWorker extends JobWorker {

  /**
   * Registers this worker with the job queue under the same id string that the worker's own
   * getWorkerId returns.
   */
  public static class WorkerProvider extends WorkerInfo {

    public static final WorkerProvider getInstance(InjectionContext injector, Object unused) {
      // Hands WorkerInfo a provider from getLazyProvider rather than a constructed worker.
      return new WorkerProvider(FirstPartyForceSyncWorker.getLazyProvider(injector));
    }

    public WorkerProvider(Provider<FirstPartyForceSyncWorker> worker) {
      super(worker);
    }

    @Override
    public String getWorkerId() {
      return "appmanager.firstparty.settings.FirstPartyForceSyncWorker";
    }
  }

  private final Provider<AnalyticsLogger> analyticsLogger;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<FirstPartyForceSyncManager> forceSyncManager;
  private final Provider<SchedulerManager> jobScheduler;
  private InjectionContext injectionContext;

  /**
   * exitScope sits in finally so the injector scope is left even if the constructor throws.
   */
  public static final FirstPartyForceSyncWorker getInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new FirstPartyForceSyncWorker(injector, ContextProviders.getApplicationContext(injector));
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * Resources2.summaryResId holds the FIRST_PARTY_FORCE_SYNC_WORKER binding key, so this resolves
   * the binding for this class.
   */
  public static final Provider getLazyProvider(InjectionContext injector) {
    return InjectorRegistry.getProvider(FirstPartySettingsModule.Resources2.summaryResId, injector, null);
  }

  /**
   * Each Provider is only dereferenced with get() where it is used, so building the worker touches
   * none of these dependencies.
   */
  public FirstPartyForceSyncWorker(InjectionContext injector, Context context) {
    super(context);
    injectionContext = new InjectionContext(0, injector);
    analyticsLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    forceSyncManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.FIRST_PARTY_FORCE_SYNC_MANAGER, injectionContext);
    jobScheduler = InjectorRegistry.getLazy(BindingIds.BindingKeys.SCHEDULER_MANAGER, injectionContext);
  }

  /**
   * Skips the alarm and queues the check right away; FirstPartyForceSyncManager.onBootComplete
   * uses this to re-run a request still marked as delayed.
   */
  void scheduleForceSync(String requestId, String callingUidName) {
    super.enqueue(buildIntent(requestId, callingUidName));
  }

  /**
   * The third argument is forwarded unchanged to createPendingIntent as its request code.
   */
  protected PendingIntent createForceSyncPendingIntent(
      String requestId,
      String callingUidName,
      int requestCode) {
    return super.createPendingIntent(
        buildIntent(requestId, callingUidName),
        requestCode);
  }

  /**
   * Both the immediate and the alarm paths build their intent here, so the action and the
   * "request_id" and "caller" keys always match what handleWork and handleForceSyncCheck read
   * back.
   */
  private Intent buildIntent(String requestId, String callingUidName) {
    final Intent intent = new Intent(
        "com.facebook.oxygen.appmanager.firstparty.settings.ALARM_FORCE_SYNC_CHECK");
    intent.putExtra("request_id", requestId);
    intent.putExtra(
        "caller",
        callingUidName);

    return intent;
  }

  @Override
  protected void handleWork(Intent intent) {
    DebugLogger.debug(
        "FirstPartyForceSyncWorker", "onExecuteWork(): %s", intent);
    final String action = intent.getAction();
    // Calling equals on the literal keeps a null action on the warning branch instead of throwing.
    if ("com.facebook.oxygen.appmanager.firstparty.settings.ALARM_FORCE_SYNC_CHECK".equals(
        action)) {
      handleForceSyncCheck(intent);
    } else {
      DebugLogger.warn(
          "FirstPartyForceSyncWorker",
          "onExecuteWork(): unknown intent received=%s",
          intent);
      errorReporter
          .get()
          .logWarning(
              "FIRST_PARTY_FORCE_SYNC_WORKER_UNKNOWN_ACTION",
              "Unrecognized action = " + action);
    }
  }

  /**
   * Missing extras arrive as null, and the manager then returns false because the stored id's
   * equals(null) fails. A second delivery of an already verified request also returns false,
   * because verification removes the delayed flag.
   */
  private void handleForceSyncCheck(Intent intent) {
    DebugLogger.debug("FirstPartyForceSyncWorker", "handleForceSyncCheck()");
    final String requestId =
        intent.getStringExtra(
            "request_id");
    final String callerName =
        intent.getStringExtra(
            "caller");

    if (!forceSyncManager.get().verifyAndMarkRequestAsProcessed(requestId, callerName)) {
      DebugLogger.debug("FirstPartyForceSyncWorker",
          "handleForceSyncCheck(): request already handled");
      return;
    }

    logWorkerEvent(requestId, callerName);

    // Reached only after the manager has cleared the delayed flag for this exact request id and
    // caller name.
    jobScheduler.get().stopScheduling();
  }

  private void logWorkerEvent(String requestId, String callerName) {
    final EventBuilder event = analyticsLogger.get().log(
        AppManagerEvents.FirstPartyEvents.forcedSyncCheckExecutingEvent);
    // Parameters are attached and the event sent only when the event is sampled.
    if (event.isSampled()) {
      event.addParam("request_id", requestId);
      event.addParam("caller", callerName);
      event.log();
    }
  }

  @Override
  protected String getWorkerId() {
    return "appmanager.firstparty.settings.FirstPartyForceSyncWorker";
  }
}
