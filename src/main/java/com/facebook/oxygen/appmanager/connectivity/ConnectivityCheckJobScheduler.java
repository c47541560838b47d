/*
 * Schedules and cancels one JobScheduler job, keyed by the connectivity-check job id, that runs
 * ConnectivityCheckJobSchedulerService once an unmetered network is available.
 * scheduleIfNotScheduled schedules with no delay, and only when the job helper reports no pending
 * job with that id. scheduleDaily cancels the job and schedules it again with a one-day minimum
 * latency. Each scheduling call first increments a counter through ConnectivityCheckLogger.
 * Collaborators are fetched from providers at the moment of use, and create hands out one shared
 * instance.
 */
package com.facebook.oxygen.appmanager.connectivity;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.text.format.DateUtils;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.jobscheduler.JobSchedulerHelper;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;

public class ConnectivityCheckJobScheduler {

  private final Provider<ConnectivityCheckLogger> logger =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONNECTIVITY_CHECK_LOGGER_ID);

  /**
   * Returns the shared instance held in the volatile static field and builds a new one only when
   * that field is null on entry. The build happens under the class lock and inside the scoped
   * injector. The scope exit and the pooled-context release sit in finally blocks, so they run
   * even if the constructor throws. If obtain yields null, nothing is built and the current field
   * value is returned.
   */
  public static final ConnectivityCheckJobScheduler create(
      InjectionContext injectionContext,
      Object obj) {
    if (instance == null) {
      synchronized (ConnectivityCheckJobScheduler.class) {
        PooledInjectionContext pooledContext =
            PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledContext != null) {
          try {
            InjectionContext scopedContext = injectionContext.getScopedInjector();
            InjectorRegistry.enterScope(scopedContext);
            try {
              instance = new ConnectivityCheckJobScheduler(scopedContext);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  public ConnectivityCheckJobScheduler(InjectionContext injectionContext) {
      context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, scope);
      jobStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_SCHEDULER_HELPER_ID, scope);
      jobScheduler = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_SCHEDULER, scope);
      scope = new InjectionContext(0, injectionContext);
  }

  private static volatile ConnectivityCheckJobScheduler instance;
  private InjectionContext scope;
  private final Provider<Context> context;
  private final Provider<JobSchedulerHelper> jobStore;
  private final Provider<JobScheduler> jobScheduler;

  /**
   * Cancelling first replaces any pending job, so each call pushes the next run at least one day
   * (86,400,000 ms) from now instead of keeping an earlier run.
   */
  public void scheduleDaily() {
    // For the daily case, cancel what we had, then schedule again with a day's delay.
    cancelScheduled();
    scheduleWithDelay(DateUtils.DAY_IN_MILLIS);
  }

  /**
   * Repeated calls leave an existing job untouched, including one placed by scheduleDaily, so this
   * cannot pull a daily run forward.
   */
  public void scheduleIfNotScheduled() {
    if (isScheduled()) {
      // Only schedule once if not scheduled.
      return;
    }
    // A zero minimum latency lets the job run as soon as its unmetered-network requirement is met.
    scheduleWithDelay(0L);
  }

  private void scheduleWithDelay(long delayTimeMillis) {
    DebugLogger.debug(
        "ConnectivityCheckJobScheduler", "Scheduling job with delay: %d millis", delayTimeMillis);
    // Log the job schedule event every time.
    logger.get().logJobScheduled();

    final JobInfo.Builder jobInfoBuilder =
        new JobInfo.Builder(
                JobSchedulerId.CONNECTIVITY_CHECK_JOB_ID.jobId(),
                new ComponentName(context.get(), ConnectivityCheckJobSchedulerService.class))
            .setMinimumLatency(delayTimeMillis)

            // No deadline is set; the job only needs to run once an unmetered network is
            // available.
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);

    // Every job is scheduled under the same fixed id, and JobScheduler replaces a job with the
    // same id, so at most one connectivity-check job is pending.
    jobScheduler.get().schedule(jobInfoBuilder.build());
  }

  /**
   * The pending check goes through JobSchedulerHelper rather than JobScheduler, and its answer is
   * the only guard in scheduleIfNotScheduled.
   */
  private boolean isScheduled() {
    return jobStore.get().hasPendingJob(
        JobSchedulerId.CONNECTIVITY_CHECK_JOB_ID.jobId());
  }

  /**
   * Called by scheduleDaily before rescheduling and by the periodic worker when the gatekeeper is
   * off.
   */
  public void cancelScheduled() {
    jobScheduler.get().cancel(JobSchedulerId.CONNECTIVITY_CHECK_JOB_ID.jobId());
  }
}
