/*
 * Runs one connectivity-bound periodic-work pass for a job started through PeriodicWorkJobService
 * and then finishes it. Work receives the job's cancellation signal, any Exception is reported
 * rather than rethrown, and the finally block removes the signal, ends the job, schedules the next
 * connectivity-bound job and cancels the connectivity crash-guard job on the owning
 * PeriodicWorkJobScheduler.
 */
package com.facebook.preloads.platform.common.periodicwork;

import android.app.job.JobParameters;
import android.os.CancellationSignal;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;

class PeriodicWorkConnectivityRunnable implements Runnable {
  private static final String TAG = "PeriodicWorkJobScheduler";
  final PeriodicWorkJobScheduler jobScheduler;
  final CancellationSignal cancellationSignal;
  final JobSchedulerId jobSchedulerId;
  final PeriodicWorkJobService jobService;
  final JobParameters jobParameters;

  PeriodicWorkConnectivityRunnable(
      PeriodicWorkJobScheduler periodicWorkJobScheduler,
      CancellationSignal cancellationSignal,
      JobSchedulerId jobSchedulerId,
      PeriodicWorkJobService jobService,
      JobParameters jobParameters) {
    this.jobScheduler = periodicWorkJobScheduler;
    this.cancellationSignal = cancellationSignal;
    this.jobSchedulerId = jobSchedulerId;
    this.jobService = jobService;
    this.jobParameters = jobParameters;
  }

  @Override
  public void run() {
    // Never set to true: jobFinished asks the system for no retry, since the finally block puts
    // the next connectivity-bound job in place directly.
    boolean wantsReschedule = false;
    try {
      DebugLogger.debug(TAG, "connectivityBoundStartEventReceived() calling execute");
      this.jobScheduler.workStatus.get().executeConnectivityBound(this.cancellationSignal);
    } catch (Exception e) {
      DebugLogger.error(TAG, "connectivityBoundStartEventReceived() execute crashed");
      this.jobScheduler.errorReporter.get().logError("PeriodicWorkJobScheduler_QUEUES_MANAGER_ERROR", e);
    } finally {
      DebugLogger.debug(TAG, "connectivityBoundStartEventReceived() calling jobFinished and rescheduling");
      // The signal map entry is dropped first, then the system is released from the job, the job
      // id cancelled and rescheduled, and the connectivity crash-guard job cancelled last, after
      // the replacement job has been scheduled.
      this.jobScheduler.cancellationSignals.remove(this.jobSchedulerId);
      this.jobService.jobFinished(this.jobParameters, wantsReschedule);
      this.jobScheduler.cancelJob(this.jobSchedulerId);
      this.jobScheduler.scheduleConnectivityBound();
      this.jobScheduler.cancelJob(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_CRASH_GUARD_JOB_ID);
    }
  }
}
