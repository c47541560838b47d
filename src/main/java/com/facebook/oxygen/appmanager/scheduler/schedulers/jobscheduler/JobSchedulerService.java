/*
 * Job service the system starts for both the periodic update job and the OOBE job. onCreate sets
 * up the providers, and startWork asks JobSchedulerScheduler to run a check now. It then hands the
 * future to JobSchedulerCallback on the executor, which reports the job as finished once the check
 * ends.
 */
package com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler;

import android.annotation.TargetApi;
import android.app.job.JobParameters;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.scheduler.schedulers.UpdateUseCase;
import com.facebook.oxygen.common.service.OxpJobService;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.concurrent.Executor;

/** A class that receives tasks scheduled by the system to perform update checks. */
@TargetApi(21)
public class JobSchedulerService extends OxpJobService {
  private Provider<Executor> executorProvider;
  private Provider<JobSchedulerScheduler> schedulerProvider;

  @Override
  public void onCreate() {
    super.onCreate();
    executorProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.EXECUTOR, this);
    schedulerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_SCHEDULER_SCHEDULER_ID, this);
  }

  @Override
  public boolean startWork(JobParameters params) {
    DebugLogger.debug("JobSchedulerService", "Schedule Job Scheduler Update");
    ListenableFuture<UpdateUseCase.UpdateResult> future = schedulerProvider.get().runUpdateNow();
    Futures.addCallback(
        future,
        new JobSchedulerCallback(this, params),
        executorProvider.get());

    // Returns true because the check is still running at this point. The callback ends the job
    // later through jobFinished.
    return true;
  }

  /**
   * Called when the job is stopped before the callback has finished it. The running check itself
   * is not cancelled here.
   */
  @Override
  public boolean stopWork(JobParameters params) {
    DebugLogger.debug("JobSchedulerService", "update scheduler aborted");

    // true to reschedule
    return true;
  }
}
