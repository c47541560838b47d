/*
 * Connects an update check's future to a JobService. When the check ends, it reports the job as
 * finished, and if the check failed, it asks the system to retry using the job's backoff.
 */
package com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.facebook.oxygen.appmanager.scheduler.schedulers.UpdateUseCase;
import com.google.common.util.concurrent.FutureCallback;

public class JobSchedulerCallback implements FutureCallback<UpdateUseCase.UpdateResult> {
  final JobService service;
  final JobParameters parameters;

  public JobSchedulerCallback(JobService service, JobParameters parameters) {
    this.service = service;
    this.parameters = parameters;
  }

  @Override
  public void onSuccess(UpdateUseCase.UpdateResult result) {
    // A null result counts as a failure and requests a retry. SUCCESS and SKIPPED finish the job
    // without one.
    service.jobFinished(parameters, result == null || result == UpdateUseCase.UpdateResult.FAILURE);
  }

  @Override
  public void onFailure(Throwable t) {
    // unhandled exception, reschedule
    service.jobFinished(parameters, true);
  }
}
