package com.facebook.oxygen.common.jobscheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

import java.util.List;

/** Wraps {@link JobScheduler} queries and reports internal Android errors. */
public class JobSchedulerHelper {
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<JobScheduler> jobScheduler;
  private InjectionContext injectionContext;

  public JobSchedulerHelper(InjectionContext injector) {
    this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    this.jobScheduler = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_SCHEDULER, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Push and pop bracket construction so bindings resolve from this injector; the finally keeps
   * the stack balanced.
   */
  public static final JobSchedulerHelper create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new JobSchedulerHelper(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * Returns null, not an empty list, when the platform throws IllegalArgumentException; callers
   * must check for null.
   */
  public List<JobInfo> getPendingJobs() {
    try {
      return jobScheduler.get().getAllPendingJobs();
    } catch (IllegalArgumentException e) {
      // Report the internal Android error and fall back to no result.
      errorReporter.get().logError("JobSchedulers_getAllPendingJobs",
        "Cannot get getAllPendingJobs - internal Android error",
        e);
      return null;
    }
  }

  /**
   * False both when the job is absent and when the pending list cannot be read.
   */
  public boolean hasPendingJob(int jobId) {
    return getPendingJob2(jobId) != null;
  }
  /**
   * Getter of a specific pending job.
   *
   * @param jobId Job ID that corresponds to a specific job.
   * @return JobInfo corresponding to the job ID or null if not found.
   */
  public JobInfo getPendingJob2(int jobId) {
    // getPendingJob exists from API 24 (N); older versions fall back to a linear scan.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return jobScheduler.get().getPendingJob(jobId);
    }
    // For lower SDKs, we go through all pending jobs.
    List<JobInfo> pendingJobs = getPendingJobs();
    if (pendingJobs == null) {
      return null;
    }

    // Ids are compared exactly and the first match wins.
    for (JobInfo pendingJob : pendingJobs) {
      if (pendingJob.getId() == jobId) {
        return pendingJob;
      }
    }
    return null;
  }
}
