/*
 * Runs queued jobs on JobIntentService's background thread. onCreate resolves the providers, and
 * onHandleWork waits for initialization, then passes each wrapper intent to
 * JobQueueManager.dispatchWork. Every lifecycle entry records a wakeup counter through audit.
 * Failures from auditing or dispatch are logged instead of rethrown, so one bad job doesn't stop
 * the service.
 */
package com.facebook.oxygen.common.jobqueue;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.JobIntentService;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;

/**
 * The service to execute some work on the background and handle possible failures.
 *
 * Work is dispatched to an implementation of {@link JobWorker} via {@link JobQueueManager}.
 */
@SuppressWarnings("deprecation")
public class JobQueueService extends JobIntentService {

  private Provider<JobQueueManager> jobQueueManager;
  private Provider<InitGate> workerSetup;
  private Provider<IntentLogger> debugLogger;
  private Provider<ErrorLogger> errorReporter;
  private Provider<ProcessAuditor> processAuditor;

  @Override
  public void onCreate() {
    super.onCreate();

    // These fields are set after super.onCreate and are read by audit and onHandleWork, which the
    // platform calls only after onCreate.
    jobQueueManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_QUEUE_MANAGER, this);
    workerSetup = InjectorRegistry.getProvider(BindingIds.BindingKeys.initGate, this);
    debugLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.INTENT_LOGGER, this);
    errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this);
    processAuditor = InjectorRegistry.getProvider(BindingIds.BindingKeys.PROCESS_AUDITOR, this);

    audit("onCreate");
  }

  @SuppressLint("CatchGeneralException")
  private void audit(String name) {
    try {
      processAuditor.get().recordCounter(
          JobQueueService.class.getSimpleName(),
          name,
          ProcessAuditor.CounterTypes.WAKEUP);
    } catch (Exception e) {
      // A crash in the auditor is reported, and a crash while reporting is swallowed, so auditing
      // never aborts the callback that called it.
      try {
        errorReporter.get().logError(
            "JobQueueService_PROCESS_AUDITOR_CRASHED",
            JobQueueService.class.getSimpleName(),
            e);
      } catch (Exception e1) {
        // Crash while attempting to log crash, nothing else to do here.
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    DebugLogger.debug(JobQueueService.class.getSimpleName(), "onBind()");

    audit("onBind");

    // Only logging and auditing are added here; binding itself is left to JobIntentService.
    return super.onBind(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    DebugLogger.debug(JobQueueService.class.getSimpleName(), "onStartCommand()");

    audit("onStartCommand");

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleWork(Intent intent) {
    debugLogger.get().logIntent(
        JobQueueService.class.getSimpleName(),
        intent,
        "onHandleWork()");

    // Waits on the init gate before auditing and dispatch, so no worker runs until
    // awaitInitialized returns.
    workerSetup.get().awaitInitialized();

    audit("onHandleWork");

    try {
      jobQueueManager.get().dispatchWork(intent);
    } catch (Throwable e) {
      errorReporter.get().logError(JobQueueService.class.getSimpleName(), "Execution failed.", e);
    }
  }
}
