/*
 * Handles the broadcast that wakes the job queue. Each delivery looks up its collaborators,
 * records a wakeup counter, then hands the intent to JobQueueManager.enqueuePendingWork2 for
 * checking and queuing. Any Throwable from that step is logged instead of escaping onReceive.
 */
package com.facebook.oxygen.common.jobqueue;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;

/**
 * Receives the wakeup broadcasts from {@link JobQueueManager#createPendingWork2}.
 */
public class JobQueueReceiver extends BroadcastReceiver {

  private Provider<JobQueueManager> jobQueueManager;
  private Provider<ErrorLogger> errorReporter;
  private Provider<ProcessAuditor> processAuditor;

  @Override
  public void onReceive(Context context, Intent intent) {
    // The providers are resolved on every delivery, and before audit, because audit reads
    // processAuditor and errorReporter.
    jobQueueManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_QUEUE_MANAGER, context);
    errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, context);
    processAuditor = InjectorRegistry.getProvider(BindingIds.BindingKeys.PROCESS_AUDITOR, context);

    audit("onReceive");

    try {
      jobQueueManager.get().enqueuePendingWork2(intent);
    } catch (Throwable e) {
      errorReporter.get().logError(JobQueueReceiver.class.getSimpleName(), e);
    }
  }

  @SuppressLint("CatchGeneralException")
  private void audit(String name) {
    try {
      processAuditor.get().recordCounter(
          JobQueueReceiver.class.getSimpleName(),
          name,
          ProcessAuditor.CounterTypes.WAKEUP);
    } catch (Exception e) {
      // Auditing is best effort: a failure, even one while reporting it, is swallowed so the
      // enqueue step below still runs.
      try {
        errorReporter.get().logError(
            "JobQueueReceiver_PROCESS_AUDITOR_CRASHED",
            JobQueueReceiver.class.getSimpleName(),
            e);
      } catch (Exception e1) {
        // Crash while attempting to log crash, nothing else to do here.
      }
    }
  }
}
