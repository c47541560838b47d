/*
 * Runs the shortcut experiment manager's scheduled job when JobScheduler starts this job, using a
 * manager built by ShortcutExperimentManagerFactory in onCreate.
 */
package com.facebook.oxygen.appmanager.shortcut.exp;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.facebook.debug.log.DebugLogger;

/**
 * JobService and JobParameters exist only from API 21, which is Lollipop.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ShortcutExperimentJobService extends JobService {
  private ShortcutExperimentManager experimentManager;

  @Override
  public void onCreate() {
    super.onCreate();
    experimentManager = new ShortcutExperimentManagerFactory(this)
        .create();
  }

  @Override
  public boolean onStartJob(JobParameters jobParams) {
    DebugLogger.debug("ShortcutExperimentJobService", "onStartJob(): %s (deadlineExp=%s)",
        jobParams.toString(),
        jobParams.isOverrideDeadlineExpired());

    experimentManager.runScheduledJob();

    // the job's work is done by the time this returns
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters jobParams) {
    DebugLogger.debug("ShortcutExperimentJobService", "onStopJob(): %s",
        jobParams.toString());
    // Returning true asks JobScheduler to reschedule the job if it is stopped.
    return true;
  }
}
