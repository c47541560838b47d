package com.facebook.oxygen.appmanager.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.facebook.debug.log.DebugLogger;

public class SchedulerJobService extends JobService {
  private UpdateScheduler updateScheduler;

  @Override
  public void onCreate() {
    super.onCreate();
    updateScheduler = new UpdateSchedulerFactory(this)
        .create();
  }

  @Override
  public boolean onStartJob(JobParameters jobParams) {
    DebugLogger.debug("SchedulerJobService", "Schedule Job Scheduler Update");

    updateScheduler.scheduleUpdate(new SchedulerJobCallback(this, jobParams));

    // work goes on after this method returns
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParams) {
    DebugLogger.debug("SchedulerJobService", "update scheduler aborted");
    return true;
  }
}
