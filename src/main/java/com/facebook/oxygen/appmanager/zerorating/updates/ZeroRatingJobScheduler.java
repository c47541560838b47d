/*
 * Schedules one persisted JobScheduler job, under a fixed job id, that runs
 * ZeroRatingNotificationJobService on an unmetered network around 12:05 the next day. create
 * builds a single shared instance inside the injector's scope. scheduleNotification computes the
 * delay and submits the job, and hasPendingNotification lets callers skip scheduling while that
 * job is still queued.
 */
package com.facebook.oxygen.appmanager.zerorating.updates;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.jobscheduler.JobSchedulerHelper;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Schedules the job that shows pending zero rating notifications.
 */
public class ZeroRatingJobScheduler {
    /** This is the maximum delay before the job runs. */
    private static final long MAX_DELAY_MS = 1000L * 60 * 60 * 48; // 48 hours
    /** This is the difference between the minimum latency and the deadline. */
    private static final long LATENCY_DEADLINE_DELTA_MS = 1000 * 60 * 15; // 15 mins

    /**
     * Volatile, so a thread passing the unsynchronized null check in create sees a fully
     * constructed instance.
     */
    private static volatile ZeroRatingJobScheduler instance;
    private final Provider<Context> context;
    private final Provider<CalendarProvider> calendarProvider;
    private final Provider<JobScheduler> jobScheduler;
    private final Provider<JobSchedulerHelper> jobStore;
    private InjectionContext injectionContext;

    /**
     * Double-checked creation: a lock-free null check first, then construction under the class
     * lock, but only when PooledInjectionContext.obtain returns a scope. Otherwise the current
     * value of instance is returned.
     */
    public static final ZeroRatingJobScheduler create(InjectionContext injector, Object unused) {
        if (instance == null) {
            synchronized (ZeroRatingJobScheduler.class) {
                PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
                if (scope != null) {
                    try {
                        InjectionContext scopedInjector = injector.getScopedInjector();
                        try {
                            InjectorRegistry.enterScope(scopedInjector);
                            instance = new ZeroRatingJobScheduler(scopedInjector);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        // Released in finally, so the pooled scope is returned even if
                        // construction throws.
                        scope.release();
                    }
                }
            }
        }
        return instance;
    }

    ZeroRatingJobScheduler(InjectionContext injector) {
        this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
        this.calendarProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CALENDAR_PROVIDER, injectionContext);
        this.jobScheduler = InjectorRegistry.getLazy(BindingIds.BindingKeys.JOB_SCHEDULER, injectionContext);
        this.jobStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.JOB_SCHEDULER_HELPER, injectionContext);
        this.injectionContext = new InjectionContext(0, injector);
    }

    /**
     * Schedules the notification job after the delay computed by {@link #computeDelayMs()}.
     */
    public void scheduleNotification() {
        scheduleJob(computeDelayMs());
    }

    /**
     * A job is still pending. In that case, another update will trigger the job again after it has
     * completed.
     */
    public boolean hasPendingNotification()
    {
        // Uses the same job id that scheduleJob submits, so this reports whether that exact job is
        // still queued.
        JobSchedulerId id = JobSchedulerId.ZERO_RATING_SHOW_PENDING_NOTIFICATION;
        return jobStore.get().hasPendingJob(id.jobId());
    }

    private void scheduleJob(long scheduledTime) {
        // The job may run no earlier than scheduledTime and is forced by scheduledTime plus 15
        // minutes. If it fails, retries back off linearly in one-day steps. Being persisted, it
        // survives a reboot.
        JobInfo.Builder builder = new JobInfo.Builder(
                JobSchedulerId.ZERO_RATING_SHOW_PENDING_NOTIFICATION.jobId(),
                new ComponentName(context.get(), ZeroRatingNotificationJobService.class))
            .setBackoffCriteria(TimeUnit.DAYS.toMillis(1), JobInfo.BACKOFF_POLICY_LINEAR)
            .setMinimumLatency(scheduledTime)
            .setOverrideDeadline(scheduledTime + LATENCY_DEADLINE_DELTA_MS)
            .setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);

        // JobScheduler replaces any queued job with the same id, so repeated calls reschedule the
        // one job rather than stacking copies.
        jobScheduler.get().schedule(builder.build());
    }

    /**
     * Returns the milliseconds from now until 12:05 tomorrow, capped at 48 hours. For example,
     * 10:00:30 on the 31st targets 12:05:30 on the 1st of the next month, a delay of about
     * 93,900,000 ms.
     */
    long computeDelayMs() {
        // 1. Compute today's date at 12:05
        Calendar today = calendarProvider.get().getCalendar();
        // Lenient mode lets DATE go past the month's length and roll over, so day 31 + 1 = 32
        // becomes the 1st of the next month.
        today.setLenient(true);
        today.set(Calendar.HOUR_OF_DAY, 12);
        today.set(Calendar.MINUTE, 5);
        // 2. Move the date to the next day
        today.set(Calendar.DATE, today.get(Calendar.DATE) + 1);

        // Measures against a fresh calendar read, so time spent above is subtracted. Seconds and
        // milliseconds from the first read are not reset and carry into the target.
        long scheduleLatency = Math.min(
                today.getTimeInMillis() - calendarProvider.get().getCalendar().getTimeInMillis(),
                MAX_DELAY_MS);
        return scheduleLatency;
    }
}
