/*
 * Keeps one Android JobScheduler job and a per-package store of InstallJob records in step.
 * Schedule and cancel requests go to an injected executor through ScheduleInstallTask and
 * CancelInstallTask, which call back into scheduleJob and cancelInstall off the caller's thread.
 * Every package shares the single job ID OFFLINE_INSTALL_JOB_ID, so scheduling again replaces the
 * system job, while the store holds one record per package. The job is canceled only once the
 * store is empty.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJob;
import com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJobMap;
import com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJobStorage;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.facebook.oxygen.common.jobscheduler.JobSchedulerHelper;
import com.google.common.base.Optional;

import java.util.concurrent.Executor;

public class OfflineInstallJobScheduler {
  private final Provider<Context> context;
  private final Provider<AnalyticsLogger> analyticsLogger;
  private final Provider<InstallJobStorage> pendingStore;
  private final Provider<Executor> executor;
  private final Provider<JobScheduler> jobScheduler;
  private final Provider<JobSchedulerHelper> jobStatusProvider;
  private InjectionContext injectionContext;

  public static final OfflineInstallJobScheduler getInstance(InjectionContext injector, Object obj) {
    try {
      InjectorRegistry.enterScope(injector);
      return new OfflineInstallJobScheduler(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * The child context is created first because every provider lookup below is made against it.
   */
  protected OfflineInstallJobScheduler(InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, this.injectionContext);
    this.analyticsLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, this.injectionContext);
    this.pendingStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALL_JOB_STORAGE_ID, this.injectionContext);
    this.executor = InjectorRegistry.getProvider(BindingIds.BindingKeys.EXECUTOR, this.injectionContext);
    this.jobScheduler = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_SCHEDULER, this.injectionContext);
    this.jobStatusProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_SCHEDULER_HELPER_ID, this.injectionContext);
  }

  protected void scheduleInstallAsync(final InstallJob installItem) {
    executor.get().execute(new ScheduleInstallTask(this, installItem));
  }

  /**
   * Runs on the executor. delayMs becomes the job's minimum latency; ScheduleInstallTask always
   * passes 0, so the job may run as soon as any network is available.
   */
  protected void scheduleJob(InstallJob job, long delayMs) {
    DebugLogger.debug("OfflineInstallJobScheduler", "Scheduling job with delay: %d millis", delayMs);
    JobInfo.Builder builder = new JobInfo.Builder(JobSchedulerId.OFFLINE_INSTALL_JOB_ID.jobId(), new ComponentName(context.get(), OfflineInstallJobSchedulerService.class))
        .setMinimumLatency(delayMs)
        .setBackoffCriteria(0, JobInfo.BACKOFF_POLICY_LINEAR)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

    EventBuilder logger = analyticsLogger.get().log(OfflineInstallEvents.scheduledEvent);
    // The event is logged only when the sampler picks it; the job is scheduled either way.
    if (logger.isSampled()) {
      logger.addParam("package_name", job.getPackageName());
      logger.log();
    }

    // The record is saved after the job is scheduled, and the service reads every saved record
    // when the shared job runs.
    jobScheduler.get().schedule(builder.build());
    pendingStore.get().save(job);
  }

  /**
   * Returns false for a null name or a package not in the store. Otherwise the answer is whether
   * the shared job is pending, which does not depend on this package.
   */
  protected boolean hasPendingInstall(String packageName) {
    if (packageName == null) {
      return false;
    }

    // Nothing is pending unless the local job store has the package.
    if (!pendingStore.get().getJob(packageName).isPresent()) {
      return false;
    }

    // The job must also still be pending in the JobScheduler.
    return jobStatusProvider.get().hasPendingJob(JobSchedulerId.OFFLINE_INSTALL_JOB_ID.jobId());
  }

  protected void cancelInstallAsync(final String packageName, String reason) {
    executor.get().execute(new CancelInstallTask(this, packageName, reason));
  }

  /**
   * Runs on the executor. It does nothing unless hasPendingInstall is true, so a record whose job
   * is gone stays in the store until the periodic cleanup.
   */
  protected void cancelInstall(final String packageName, String reason) {
    DebugLogger.debug("OfflineInstallJobScheduler", "Canceling job. Reason: %s", reason);
    if (hasPendingInstall(packageName)) {
      EventBuilder logger = analyticsLogger.get().log(OfflineInstallEvents.canceledEvent);
      if (logger.isSampled()) {
        // The package and reason params are added only when a reason is given; the event is logged
        // even without them.
        if (reason != null) {
          logger.addParam("package_name", packageName);
          logger.addParam("cancel_reason", reason);
        }
        logger.log();
      }
      pendingStore.get().deleteJob(packageName);
      // Deleting the last record empties the store, which cancels the shared job. If other records
      // remain, the job stays scheduled for them.
      cancelJobIfEmpty();
    }
  }

  /**
   * An absent map and an empty map are treated alike, and both cancel the shared job.
   */
  void cancelJobIfEmpty() {
    Optional<InstallJobMap> jobMap = pendingStore.get().getAllJobs();
    if (!jobMap.isPresent() || jobMap.get().getAll().isEmpty()) {
      jobScheduler.get().cancel(JobSchedulerId.OFFLINE_INSTALL_JOB_ID.jobId());
    }
  }

  /**
   * Wipes every stored record when the shared job is no longer pending, since only that job's run
   * reads the store.
   */
  void clearJobsIfUnscheduled() {
    if (!isJobScheduled()) {
      pendingStore.get().deleteAllJobs();
    }
  }

  protected boolean isJobScheduled() {
    return jobStatusProvider.get().hasPendingJob(JobSchedulerId.OFFLINE_INSTALL_JOB_ID.jobId());
  }
}
