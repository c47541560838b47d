/*
 * Runs a scheduler update when JobScheduler fires this job. onCreate resolves the
 * JobSchedulerScheduler, onStartJob starts the update and hands its future to a
 * JobSchedulerCallback along with this service and the job parameters, and onStopJob only logs.
 */
package com.facebook.oxygen.appmanager.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler.JobSchedulerCallback;
import com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler.JobSchedulerScheduler;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

public class SchedulerJobService extends JobService {
  private JobSchedulerScheduler updateScheduler;

  @Override
  public void onCreate() {
    super.onCreate();
    // onStartJob uses this field, which is set once per service instance.
    updateScheduler = InjectorRegistry.getInstance(BindingIds.BindingKeys.JOB_SCHEDULER_SCHEDULER, this);
  }

  @Override
  public boolean onStartJob(JobParameters jobParams) {
    DebugLogger.debug("SchedulerJobService", "Schedule Job Scheduler Update");

    // directExecutor runs the callback on whichever thread completes the future, or at once if it
    // is already done.
    Futures.addCallback(updateScheduler.runUpdateNow(), new JobSchedulerCallback(this, jobParams),
        MoreExecutors.directExecutor());

    // work goes on after this method returns
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParams) {
    DebugLogger.debug("SchedulerJobService", "update scheduler aborted");
    // Returning true asks JobScheduler to reschedule the stopped job.
    return true;
  }
}
