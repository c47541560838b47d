/*
 * Keeps two groups of JobScheduler jobs, battery-bound and connectivity-bound, that run periodic
 * work through PeriodicWorkJobService. Each group is a chain of jobs with later time windows and
 * looser constraints. When one of them starts, the scheduler books a three-hour crash-guard job,
 * cancels its pending siblings, and hands the work to an executor with a CancellationSignal stored
 * per job id, so onStopJob can abort it. All scheduling and cancelling goes through scheduleJob
 * and cancelJob, which keep canceledJobs in step, so a start event for a job canceled since it was
 * queued is ignored. When a crash guard fires, it cancels its whole group and rebuilds it if the
 * queues manager still reports work.
 */
package com.facebook.preloads.platform.common.periodicwork;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.CancellationSignal;
import android.os.PersistableBundle;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.jobscheduler.JobSchedulerHelper;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class PeriodicWorkJobScheduler implements PeriodicWorkScheduler {
    /**
     * Volatile so the unlocked null check in getInstance sees a fully built instance published by
     * another thread.
     */
    private static volatile PeriodicWorkJobScheduler INSTANCE;
    private final Provider<Clock> clock;
    /**
     * Source of hasBatteryWork and hasConnectivityWork, which decide whether a group is scheduled
     * at all.
     */
    final Provider<PeriodicWorkQueuesManager> workStatus;
    final Provider<ErrorLogger> errorReporter;
    private final Provider<Executor> executor;
    private final Provider<JobScheduler> jobScheduler;
    private final Provider<JobSchedulerHelper> jobSchedulerHelper;
    /**
     * Signal for each job whose work is on the executor: put by the start handlers, removed and
     * cancelled by onStopJob. It is synchronized because those calls can come from different
     * threads.
     */
    @SuppressLint({"UseSparseArrays"})
    final Map<JobSchedulerId, CancellationSignal> cancellationSignals;
    /**
     * Ids passed to cancelJob and not successfully scheduled since; a start event for any id here
     * is dropped by the start handlers.
     */
    private final Set<JobSchedulerId> canceledJobs;
    private InjectionContext injectionContext;
    /**
     * Every JobInfo built here targets PeriodicWorkJobService in this app's package, so the system
     * delivers all these jobs to that service.
     */
    private final ComponentName componentName;

    /**
     * Builds the singleton at most once under the class lock, inside the application injector's
     * scope. The nested finally blocks exit the scope and release the pooled context even if
     * construction throws. If obtain returns null, nothing is built and the current INSTANCE,
     * possibly null, is returned.
     */
    public static final PeriodicWorkJobScheduler getInstance(InjectionContext injector, Object object) {
        if (INSTANCE == null) {
            synchronized (PeriodicWorkJobScheduler.class) {
                PooledInjectionContext acquire = PooledInjectionContext.obtain(INSTANCE, injector);
                if (acquire != null) {
                    try {
                        InjectionContext applicationInjector = injector.getApplicationInjector();
                        try {
                            InjectorRegistry.enterScope(applicationInjector);
                            PeriodicWorkJobScheduler.INSTANCE = new PeriodicWorkJobScheduler(applicationInjector, ContextProviders.getApplicationContext(applicationInjector));
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        acquire.release();
                    }
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Looks the scheduler up through the registry by its binding id rather than returning INSTANCE
     * directly.
     */
    public static final javax.inject.Provider getProvider(InjectionContext injector) {
        return InjectorRegistry.getProvider(PeriodicWorkQueuesModule.PeriodicWorkIds.schedulerId, injector, null);
    }

    public PeriodicWorkJobScheduler(InjectionContext injector, Context context) {
        this.clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK_ID, this.injectionContext);
        this.workStatus = InjectorRegistry.getLazy(BindingIds.BindingKeys.PERIODIC_WORK_QUEUES_MANAGER, this.injectionContext);
        this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this.injectionContext);
        this.executor = InjectorRegistry.getLazy(BindingIds.BindingKeys.EXECUTOR, this.injectionContext);
        this.jobScheduler = InjectorRegistry.getLazy(BindingIds.BindingKeys.JOB_SCHEDULER, this.injectionContext);
        this.jobSchedulerHelper = InjectorRegistry.getLazy(BindingIds.BindingKeys.JOB_SCHEDULER_HELPER, this.injectionContext);
        // Wrapped with Collections.synchronizedMap because the start handlers and onStopJob may
        // run on different threads; canceledJobs below is a plain HashSet.
        this.cancellationSignals = Collections.synchronizedMap(new HashMap<>());
        this.canceledJobs = new HashSet<>();
        this.injectionContext = new InjectionContext(0, injector);
        this.componentName = new ComponentName(context.getPackageName(), PeriodicWorkJobService.class.getName());
    }

    @Override // com.facebook.preloads.platform.common.periodicwork.PeriodicWorkScheduler
    public void runAll() {
        DebugLogger.debug("PeriodicWorkJobScheduler", "schedule()");
        // Battery first, then connectivity. Each call only adds jobs when its group has work and
        // none of its main jobs is pending, so repeated calls leave existing deadlines alone.
        scheduleBatteryBound();
        scheduleConnectivityBound();
    }

    @Override // com.facebook.preloads.platform.common.periodicwork.PeriodicWorkScheduler
    public void runJobsOfType(PeriodicWorkType type) {
        DebugLogger.debug("PeriodicWorkJobScheduler", "reschedule() type=%s", type.name());
        switch (type) {
            case BATTERY:
                // Cancel first: that removes the pending jobs, so the following schedule call sees
                // isScheduled false and books fresh jobs with new windows whenever work exists.
                cancelBatteryBound();
                scheduleBatteryBound();
                return;
            case CONNECTIVITY:
                cancelConnectivityBound();
                scheduleConnectivityBound();
                return;
            // Unhandled types change no jobs; they are only reported as a soft error.
            default:
                DebugLogger.warn("PeriodicWorkJobScheduler", "reschedule() unknown type=%", type.name());
                this.errorReporter.get().logSoftError("PeriodicWorkJobScheduler_UNHANDLED_PERIODICWORK_TYPE", type.name());
                return;
        }
    }

    @Override // com.facebook.preloads.platform.common.periodicwork.PeriodicWorkScheduler
    public List<TimerInfo> getJobInfos(PeriodicWorkType type) {
        List<TimerInfo> arrayList = new ArrayList<>();
        switch (type) {
            case BATTERY:
                // Each list holds one TimerInfo per job in the group, crash guard included, in a
                // fixed order.
                return getBatteryBoundTimerInfos();
            case CONNECTIVITY:
                return getConnectivityBoundTimerInfos();
            // Unknown types get an empty list, not null.
            default:
                DebugLogger.warn("PeriodicWorkJobScheduler", "getTimerInfos() unknown type=%", type.name());
                this.errorReporter.get().logSoftError("PeriodicWorkJobScheduler_UNHANDLED_PERIODICWORK_TYPE", type.name());
                return arrayList;
        }
    }

    /**
     * Checks each pending job with a known id against the windows the schedule methods use, and
     * returns false on the first job whose latency or deadline is longer. A null pending list
     * counts as valid. Ids that map to no periodic-work case are skipped through known=false.
     */
    public synchronized boolean verifyScheduledJobs() {
        DebugLogger.debug("PeriodicWorkJobScheduler", "verifyScheduledJobs()");
        List<JobInfo> pendingJobs = this.jobSchedulerHelper.get().getPendingJobs();
        if (pendingJobs == null) {
            return true;
        }
        for (JobInfo jobInfo : pendingJobs) {
            Optional<JobSchedulerId> fromInt = JobSchedulerId.fromInt(jobInfo.getId());
            if (!fromInt.isPresent()) {
                continue;
            }
            JobSchedulerId jobSchedulerId = fromInt.get();
            // Upper bounds for the scheduled minimum latency and maximum execution delay of each job.
            long maxDelay = 108060000;
            long minLatency = 57600000;
            boolean known;
            // Each case equals the values passed when scheduling. Idle jobs: 16h minimum, 24h
            // deadline. Cable or wifi: 24h1m and 30h1m, the defaults above. Crash guards: 3h and
            // 3h1m. Mobile: 30h2m and 36h2m, from 108120000 / 3600000 = 30 with 2 minutes over.
            switch (jobSchedulerId) {
                case PERIODIC_WORK_BATTERY_BOUND_IDLE_CABLE_JOB_ID:
                case PERIODIC_WORK_CONNECTIVITY_BOUND_IDLE_CABLE_WIFI_JOB_ID:
                    maxDelay = 86400000;
                    known = true;
                    break;
                case PERIODIC_WORK_BATTERY_BOUND_CABLE_JOB_ID:
                case PERIODIC_WORK_CONNECTIVITY_BOUND_WIFI_JOB_ID:
                    minLatency = 86460000;
                    known = true;
                    break;
                case PERIODIC_WORK_BATTERY_BOUND_CRASH_GUARD_JOB_ID:
                case PERIODIC_WORK_CONNECTIVITY_BOUND_CRASH_GUARD_JOB_ID:
                    maxDelay = 10860000;
                    minLatency = 10800000;
                    known = true;
                    break;
                case PERIODIC_WORK_CONNECTIVITY_BOUND_MOBILE_JOB_ID:
                    minLatency = 108120000;
                    maxDelay = 129720000;
                    known = true;
                    break;
                default:
                    maxDelay = 0;
                    minLatency = 0;
                    known = false;
                    break;
            }
            // Only larger values fail. For example, a wifi job queued with latency 86460000 and
            // deadline 108060000 passes, while one with a deadline of 120000000 exceeds 108060000
            // and returns false.
            if (known && (jobInfo.getMinLatencyMillis() > minLatency || jobInfo.getMaxExecutionDelayMillis() > maxDelay)) {
                DebugLogger.warn("PeriodicWorkJobScheduler", "verifyScheduledJobs() invalid  %s should be=%s", formatJobTimes(jobSchedulerId, jobInfo.getMinLatencyMillis(), jobInfo.getMaxExecutionDelayMillis()), formatJobTimes(jobSchedulerId, minLatency, maxDelay));
                return false;
            }
        }
        DebugLogger.debug("PeriodicWorkJobScheduler", "verifyScheduledJobs() all valid");
        return true;
    }

    /**
     * Returns true only when a bound handler has put work on the executor. Crash-guard jobs, stale
     * canceled jobs, expired preferred jobs and unknown ids all return false, which tells
     * JobScheduler the job is already finished.
     */
    public boolean onStartJob(JobParameters params, PeriodicWorkJobService service) {
        boolean z = false;
        int jobId = params.getJobId();

        Optional<JobSchedulerId> jobSchedulerIdOpt = JobSchedulerId.fromInt(jobId);
        if (!jobSchedulerIdOpt.isPresent()) {
            DebugLogger.warn("PeriodicWorkJobScheduler", "onStartJob() received invalid jobId:%d", Integer.valueOf(jobId));
            this.errorReporter.get().logSoftError("PeriodicWorkJobScheduler_UNKNOWN_JOB_ID", String.format(Locale.US, "onStartJob() JobId: %d", Integer.valueOf(jobId)));
        } else {
            JobSchedulerId schedulerId = jobSchedulerIdOpt.get();
            DebugLogger.debug("PeriodicWorkJobScheduler", "onStartJob() jobId:%s(%d)", schedulerId.name(), Integer.valueOf(schedulerId.jobId()));
            switch (schedulerId) {
                // Crash guards do no work themselves; they only reset their group, so z stays
                // false.
                case PERIODIC_WORK_CONNECTIVITY_BOUND_CRASH_GUARD_JOB_ID:
                    onConnectivityBoundCrashGuardStart(schedulerId);
                    break;
                case PERIODIC_WORK_CONNECTIVITY_BOUND_WIFI_JOB_ID:
                case PERIODIC_WORK_CONNECTIVITY_BOUND_MOBILE_JOB_ID:
                case PERIODIC_WORK_CONNECTIVITY_BOUND_IDLE_CABLE_WIFI_JOB_ID:
                    z = onConnectivityBoundStart(schedulerId, params, service);
                    break;
                case PERIODIC_WORK_BATTERY_BOUND_CRASH_GUARD_JOB_ID:
                    onBatteryBoundCrashGuardStart(schedulerId);
                    break;
                case PERIODIC_WORK_BATTERY_BOUND_CABLE_JOB_ID:
                case PERIODIC_WORK_BATTERY_BOUND_IDLE_CABLE_JOB_ID:
                    z = onBatteryBoundStart(schedulerId, params, service);
                    break;
                // Reached for ids that JobSchedulerId knows but that are not periodic-work jobs.
                default:
                    DebugLogger.warn("PeriodicWorkJobScheduler", "onStartJob() received invalid jobId:%d", Integer.valueOf(jobId));
                    this.errorReporter.get().logSoftError("PeriodicWorkJobScheduler_UNKNOWN_JOB_ID", String.format(Locale.US, "onStartJob() JobId: %d", Integer.valueOf(jobId)));
                    break;
            }
        }
        return z;
    }

    /**
     * Cancels the signal of any work running for this id so that work can stop. It is removed from
     * the map first, so a later stop for the same id finds nothing. Every path returns true, which
     * under the JobService contract asks the system to reschedule the stopped job.
     */
    public boolean onStopJob(JobParameters params) {
        boolean z = true;
        int jobId = params.getJobId();
        Optional<JobSchedulerId> jobSchedulerIdOpt = JobSchedulerId.fromInt(jobId);
        if (!jobSchedulerIdOpt.isPresent()) {
            DebugLogger.warn("PeriodicWorkJobScheduler", "onStopJob() received invalid jobId:%d", Integer.valueOf(jobId));
            this.errorReporter.get().logSoftError("PeriodicWorkJobScheduler_UNKNOWN_JOB_ID", String.format(Locale.US, "onStopJob() JobId: %d", Integer.valueOf(jobId)));
        } else {
            JobSchedulerId schedulerId = jobSchedulerIdOpt.get();
            DebugLogger.debug("PeriodicWorkJobScheduler", "onStopJob() jobId:%s(%d)", schedulerId.name(), Integer.valueOf(schedulerId.jobId()));
            CancellationSignal removed = this.cancellationSignals.remove(schedulerId);
            if (removed != null) {
                removed.cancel();
            }
        }
        return z;
    }

    /**
     * Decides from two facts. With work and nothing pending, it books the idle+charging and the
     * charging-only jobs. Without work but with jobs pending, it cancels the group. Otherwise it
     * does nothing.
     */
    final void scheduleBatteryBound() {
        boolean isScheduled = isBatteryBoundScheduled();
        boolean hasWork = this.workStatus.get().hasBatteryWork();
        DebugLogger.debug("PeriodicWorkJobScheduler", "scheduleBatteryBound() isScheduled:%s, hasWork:%s", Boolean.valueOf(isScheduled), Boolean.valueOf(hasWork));
        if (hasWork) {
            if (!isScheduled) {
                scheduleBatteryBoundIdleCableJob();
                scheduleBatteryBoundCableJob();
            }
        } else if (isScheduled) {
            cancelBatteryBound();
        }
    }

    /**
     * Also cancels the crash guard, which isBatteryBoundScheduled does not count, so the whole
     * group is cleared.
     */
    private void cancelBatteryBound() {
        DebugLogger.debug("PeriodicWorkJobScheduler", "cancelBatteryBound()");
        cancelJob(JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_IDLE_CABLE_JOB_ID);
        cancelJob(JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_CABLE_JOB_ID);
        cancelJob(JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_CRASH_GUARD_JOB_ID);
    }

    /**
     * Same decision as scheduleBatteryBound, but books three jobs in order of preference:
     * idle+charging+unmetered, then unmetered, then any network.
     */
    final void scheduleConnectivityBound() {
        boolean isScheduled = isConnectivityBoundScheduled();
        boolean hasWork = this.workStatus.get().hasConnectivityWork();
        DebugLogger.debug("PeriodicWorkJobScheduler", "scheduleConnectivityBound() isScheduled:%s, hasWork:%s", Boolean.valueOf(isScheduled), Boolean.valueOf(hasWork));
        if (hasWork) {
            if (!isScheduled) {
                scheduleConnectivityBoundIdleCableWifiJob();
                scheduleConnectivityBoundWifiJob();
                scheduleConnectivityBoundMobileJob();
            }
        } else if (isScheduled) {
            cancelConnectivityBound();
        }
    }

    private void cancelConnectivityBound() {
        DebugLogger.debug("PeriodicWorkJobScheduler", "cancelConnectivityBound()");
        cancelJob(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_IDLE_CABLE_WIFI_JOB_ID);
        cancelJob(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_WIFI_JOB_ID);
        cancelJob(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_MOBILE_JOB_ID);
        cancelJob(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_CRASH_GUARD_JOB_ID);
    }

    /**
     * Linear scan of all pending jobs against the given ids. A null pending list means nothing is
     * scheduled, in contrast to verifyScheduledJobs, which treats null as valid.
     */
    private synchronized boolean isAnyJobScheduled(int... jobIds) {
        List<JobInfo> pendingJobs = this.jobSchedulerHelper.get().getPendingJobs();
        if (pendingJobs == null) {
            return false;
        }
        for (JobInfo pendingJob : pendingJobs) {
            int pendingId = pendingJob.getId();
            for (int jobId : jobIds) {
                if (jobId == pendingId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports a job as not pending with time 0 when the helper has no JobInfo for it. Otherwise it
     * reports it as pending with the timestamp createJobExtras stored at build time, or 0 if the
     * extras are missing.
     */
    private synchronized TimerInfo getTimerInfo(JobSchedulerId jobSchedulerId) {
        TimerInfo timerInfo;
        JobInfo jobInfo = this.jobSchedulerHelper.get().getPendingJob2(jobSchedulerId.jobId());
        if (jobInfo == null) {
            timerInfo = new TimerInfo(jobSchedulerId.shortName(), false, 0);
        } else {
            PersistableBundle extras = jobInfo.getExtras();
            timerInfo = new TimerInfo(jobSchedulerId.shortName(), true, extras != null ? extras.getLong("pw_job_scheduled_time", 0) : 0);
        }
        return timerInfo;
    }

    /**
     * The crash guard is left out here, so a group whose only pending job is the crash guard
     * counts as not scheduled and can be rebooked.
     */
    private boolean isConnectivityBoundScheduled() {
        return isAnyJobScheduled(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_IDLE_CABLE_WIFI_JOB_ID.jobId(), JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_WIFI_JOB_ID.jobId(), JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_MOBILE_JOB_ID.jobId());
    }

    private boolean isBatteryBoundScheduled() {
        return isAnyJobScheduled(JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_IDLE_CABLE_JOB_ID.jobId(), JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_CABLE_JOB_ID.jobId());
    }

    /**
     * Integer division truncates. For example, 86460000 ms gives 1441 mins and 24 hrs, and
     * 10860000 ms gives 181 mins and 3 hrs.
     */
    private String formatJobTimes(JobSchedulerId jobSchedulerId, long minLatency, long maxDelay) {
        return StringUtils.format("jobId:%s(%d) min:%dmins(%dhrs), max:%dmins(%dhrs)", jobSchedulerId.name(), Integer.valueOf(jobSchedulerId.jobId()), Long.valueOf(minLatency / 60000), Long.valueOf(minLatency / 3600000), Long.valueOf(maxDelay / 60000), Long.valueOf(maxDelay / 3600000));
    }

    private void scheduleBatteryBoundIdleCableJob() {
        JobSchedulerId jobSchedulerId = JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_IDLE_CABLE_JOB_ID;
        DebugLogger.debug("PeriodicWorkJobScheduler", "scheduleBatteryBoundIdleCableJobId() %s", formatJobTimes(jobSchedulerId, 57600000, 86400000));
        // First choice for battery work: runs only while the device is idle and charging, no
        // sooner than 16h, and is forced at 24h. Persisted, so it survives a reboot.
        scheduleJob(new JobInfo.Builder(jobSchedulerId.jobId(), this.componentName).setRequiresDeviceIdle(true).setRequiresCharging(true).setMinimumLatency(57600000).setOverrideDeadline(86400000).setExtras(createJobExtras()).setPersisted(true).build());
    }

    private void scheduleBatteryBoundCableJob() {
        JobSchedulerId jobSchedulerId = JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_CABLE_JOB_ID;
        DebugLogger.debug("PeriodicWorkJobScheduler", "scheduleBatteryBoundCableJobId() %s", formatJobTimes(jobSchedulerId, 86460000, 108060000));
        // Fallback that needs only charging. Its window of 24h1m to 30h1m opens just after the
        // idle job's 24h deadline.
        scheduleJob(new JobInfo.Builder(jobSchedulerId.jobId(), this.componentName).setRequiresCharging(true).setMinimumLatency(86460000).setOverrideDeadline(108060000).setExtras(createJobExtras()).setPersisted(true).build());
    }

    private void scheduleBatteryBoundCrashGuardJob() {
        JobSchedulerId jobSchedulerId = JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_CRASH_GUARD_JOB_ID;
        DebugLogger.debug("PeriodicWorkJobScheduler", "scheduleBatteryBoundCrashGuardJobId() %s", formatJobTimes(jobSchedulerId, 10800000, 10860000));
        // No constraints. Fires between 3h and 3h1m after a bound job starts, unless the group is
        // canceled first.
        scheduleJob(new JobInfo.Builder(jobSchedulerId.jobId(), this.componentName).setMinimumLatency(10800000).setOverrideDeadline(10860000).setExtras(createJobExtras()).setPersisted(true).build());
    }

    private void scheduleConnectivityBoundIdleCableWifiJob() {
        JobSchedulerId jobSchedulerId = JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_IDLE_CABLE_WIFI_JOB_ID;
        DebugLogger.debug("PeriodicWorkJobScheduler", "scheduleConnectivityBoundIdleCableWifiJobId() %s", formatJobTimes(jobSchedulerId, 57600000, 86400000));
        // Network type 2 is JobInfo.NETWORK_TYPE_UNMETERED, on top of the idle and charging
        // constraints, in the same 16h to 24h window as the battery idle job.
        scheduleJob(new JobInfo.Builder(jobSchedulerId.jobId(), this.componentName).setRequiresDeviceIdle(true).setRequiresCharging(true).setRequiredNetworkType(2).setMinimumLatency(57600000).setOverrideDeadline(86400000).setExtras(createJobExtras()).setPersisted(true).build());
    }

    private void scheduleConnectivityBoundWifiJob() {
        JobSchedulerId jobSchedulerId = JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_WIFI_JOB_ID;
        DebugLogger.debug("PeriodicWorkJobScheduler", "scheduleConnectivityBoundWifiJobId() %s", formatJobTimes(jobSchedulerId, 86460000, 108060000));
        // Unmetered network only, with a window of 24h1m to 30h1m.
        scheduleJob(new JobInfo.Builder(jobSchedulerId.jobId(), this.componentName).setRequiredNetworkType(2).setMinimumLatency(86460000).setOverrideDeadline(108060000).setExtras(createJobExtras()).setPersisted(true).build());
    }

    private void scheduleConnectivityBoundMobileJob() {
        JobSchedulerId jobSchedulerId = JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_MOBILE_JOB_ID;
        DebugLogger.debug("PeriodicWorkJobScheduler", "scheduleConnectivityBoundCableJobId() %s", formatJobTimes(jobSchedulerId, 108120000, 129720000));
        // Network type 1 is NETWORK_TYPE_ANY. This last fallback opens at 30h2m, just after the
        // wifi job's 30h1m deadline.
        scheduleJob(new JobInfo.Builder(jobSchedulerId.jobId(), this.componentName).setRequiredNetworkType(1).setMinimumLatency(108120000).setOverrideDeadline(129720000).setExtras(createJobExtras()).setPersisted(true).build());
    }

    private void scheduleConnectivityBoundCrashGuardJob() {
        JobSchedulerId jobSchedulerId = JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_CRASH_GUARD_JOB_ID;
        DebugLogger.debug("PeriodicWorkJobScheduler", "scheduleConnectivityBoundCrashGuardJobId() %s", formatJobTimes(jobSchedulerId, 10800000, 10860000));
        scheduleJob(new JobInfo.Builder(jobSchedulerId.jobId(), this.componentName).setMinimumLatency(10800000).setOverrideDeadline(10860000).setExtras(createJobExtras()).setPersisted(true).build());
    }

    @SuppressLint({"CatchGeneralException"})
    private void scheduleJob(JobInfo jobInfo) {
        // Callers only pass ids built from JobSchedulerId, so the Optional is present. Any other
        // id would make get() throw.
        JobSchedulerId jobSchedulerId = (JobSchedulerId) JobSchedulerId.fromInt(jobInfo.getId()).get();
        int schedule;
        // The lock makes the schedule call and the removal from canceledJobs one step against
        // cancelJob. If schedule throws, the error is logged and the id stays in canceledJobs.
        synchronized (this) {
            try {
                schedule = this.jobScheduler.get().schedule(jobInfo);
            } catch (Throwable e) {
                this.errorReporter.get().logError("PeriodicWorkJobScheduler_JOB_SCHEDULE_ERROR", e);
                return;
            }
            canceledJobs.remove(jobSchedulerId);
        }
        // 1 is JobScheduler.RESULT_SUCCESS. On any other result, the report includes the timer
        // state of both groups, gathered outside the lock.
        if (schedule != 1) {
            String message = StringUtils.format("failed scheduling jobId=%s(%d), batteryJobs=%s, connectivityJobs=%s", jobSchedulerId.name(), Integer.valueOf(jobSchedulerId.jobId()), getJobInfos(PeriodicWorkType.BATTERY).toString(), getJobInfos(PeriodicWorkType.CONNECTIVITY).toString());
            DebugLogger.warn("PeriodicWorkJobScheduler", "scheduleJobWithJobScheduler() %s", message);
            this.errorReporter.get().logSoftError("PeriodicWorkJobScheduler_JOB_NOT_SCHEDULED", message);
        }
    }

    /**
     * Returns false without doing work if the job was canceled after it was queued, or if the idle
     * job only ran because its deadline passed. In that case the cable job stays pending as the
     * fallback. Otherwise it books the crash guard, cancels the other group jobs, starts the
     * runnable and returns true.
     */
    private boolean onBatteryBoundStart(JobSchedulerId jobSchedulerId, JobParameters jobParameters, PeriodicWorkJobService periodicWorkJobService) {
        boolean isOverrideDeadlineExpired = jobParameters.isOverrideDeadlineExpired();
        DebugLogger.verbose("PeriodicWorkJobScheduler", "batteryBoundStartEventReceived() jobId:%s(%d), isExpired:%s", jobSchedulerId.name(), Integer.valueOf(jobSchedulerId.jobId()), Boolean.valueOf(isOverrideDeadlineExpired));
        if (this.canceledJobs.contains(jobSchedulerId)) {
            DebugLogger.debug("PeriodicWorkJobScheduler", "batteryBoundStartEventReceived() jobId:%s(%d) was canceled so exiting", jobSchedulerId.name(), Integer.valueOf(jobSchedulerId.jobId()));
            return false;
        }
        if (jobSchedulerId == JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_IDLE_CABLE_JOB_ID) {
            if (isOverrideDeadlineExpired) {
                DebugLogger.debug("PeriodicWorkJobScheduler", "batteryBoundStartEventReceived() idle+cable deadline expired");
                return false;
            }
            // The idle job runs because its conditions were met, so the charging-only fallback is
            // no longer needed.
            cancelJob(JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_CABLE_JOB_ID);
        }
        // The cable job runs even when forced by its deadline, since it is the last battery
        // fallback; the expiry is only logged.
        if (isOverrideDeadlineExpired) {
            DebugLogger.debug("PeriodicWorkJobScheduler", "batteryBoundStartEventReceived() cable deadline expired");
        }
        // Booked before the work starts, so a group that stops early still gets reset about 3h
        // later by onBatteryBoundCrashGuardStart.
        scheduleBatteryBoundCrashGuardJob();
        // The running job's own id is skipped: cancelling it would stop it through onStopJob and
        // add it to canceledJobs.
        if (jobSchedulerId != JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_IDLE_CABLE_JOB_ID) {
            cancelJob(JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_IDLE_CABLE_JOB_ID);
        }
        if (jobSchedulerId != JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_CABLE_JOB_ID) {
            cancelJob(JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_CABLE_JOB_ID);
        }
        // Stored before execute, so onStopJob can find the signal even if it arrives while the
        // runnable is still queued.
        CancellationSignal cancellationSignal = new CancellationSignal();
        this.cancellationSignals.put(jobSchedulerId, cancellationSignal);
        this.executor.get().execute(new PeriodicWorkBatteryRunnable(this, cancellationSignal, jobSchedulerId, periodicWorkJobService, jobParameters));
        return true;
    }

    /**
     * Clears all three battery jobs, crash guard included, then books a fresh idle/cable pair if
     * battery work remains.
     */
    private void onBatteryBoundCrashGuardStart(JobSchedulerId jobSchedulerId) {
        DebugLogger.debug("PeriodicWorkJobScheduler", "batteryBoundCrashGuardStartEventReceived() jobId:%s(%d)", jobSchedulerId.name(), Integer.valueOf(jobSchedulerId.jobId()));
        cancelBatteryBound();
        scheduleBatteryBound();
    }

    /**
     * Three-step fallback. The idle+charging+unmetered job and the unmetered job each give up with
     * false when they run only because their deadline passed, leaving the next job pending. The
     * any-network job runs even when its deadline has expired. Every job that does run books the
     * crash guard, cancels its siblings and starts the work.
     */
    private boolean onConnectivityBoundStart(JobSchedulerId jobSchedulerId, JobParameters jobParameters, PeriodicWorkJobService periodicWorkJobService) {
        boolean isOverrideDeadlineExpired = jobParameters.isOverrideDeadlineExpired();
        DebugLogger.verbose("PeriodicWorkJobScheduler", "connectivityBoundStartEventReceived() jobId:%s(%d), isExpired:%s", jobSchedulerId.name(), Integer.valueOf(jobSchedulerId.jobId()), Boolean.valueOf(isOverrideDeadlineExpired));
        if (this.canceledJobs.contains(jobSchedulerId)) {
            DebugLogger.debug("PeriodicWorkJobScheduler", "connectivityBoundStartEventReceived() jobId:%s(%d) was canceled so exiting", jobSchedulerId.name(), Integer.valueOf(jobSchedulerId.jobId()));
            return false;
        }
        // Conditions met for the preferred job, so both later fallbacks are dropped.
        if (jobSchedulerId == JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_IDLE_CABLE_WIFI_JOB_ID) {
            if (isOverrideDeadlineExpired) {
                DebugLogger.debug("PeriodicWorkJobScheduler", "connectivityBoundStartEventReceived() idle+cable+wifi deadline expired");
                return false;
            }
            cancelJob(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_WIFI_JOB_ID);
            cancelJob(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_MOBILE_JOB_ID);
        }
        // An unmetered run drops only the any-network fallback; the idle job is cancelled further
        // down.
        if (jobSchedulerId == JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_WIFI_JOB_ID) {
            if (isOverrideDeadlineExpired) {
                DebugLogger.debug("PeriodicWorkJobScheduler", "connectivityBoundStartEventReceived() wifi deadline expired");
                return false;
            }
            cancelJob(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_MOBILE_JOB_ID);
        }
        // Only the mobile job can reach here with an expired deadline, because the other two
        // returned above.
        if (isOverrideDeadlineExpired) {
            DebugLogger.debug("PeriodicWorkJobScheduler", "connectivityBoundStartEventReceived() mobile deadline expired");
        }
        scheduleConnectivityBoundCrashGuardJob();
        // As in the battery path, the running job's own id is never passed to cancelJob, so it is
        // not stopped or marked canceled.
        if (jobSchedulerId != JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_IDLE_CABLE_WIFI_JOB_ID) {
            cancelJob(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_IDLE_CABLE_WIFI_JOB_ID);
        }
        if (jobSchedulerId != JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_WIFI_JOB_ID) {
            cancelJob(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_WIFI_JOB_ID);
        }
        if (jobSchedulerId != JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_MOBILE_JOB_ID) {
            cancelJob(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_MOBILE_JOB_ID);
        }
        CancellationSignal cancellationSignal = new CancellationSignal();
        this.cancellationSignals.put(jobSchedulerId, cancellationSignal);
        this.executor.get().execute(new PeriodicWorkConnectivityRunnable(this, cancellationSignal, jobSchedulerId, periodicWorkJobService, jobParameters));
        return true;
    }

    private void onConnectivityBoundCrashGuardStart(JobSchedulerId jobSchedulerId) {
        DebugLogger.debug("PeriodicWorkJobScheduler", "connectivityBoundCrashGuardStartEventReceived() jobId:%s(%d)", jobSchedulerId.name(), Integer.valueOf(jobSchedulerId.jobId()));
        cancelConnectivityBound();
        scheduleConnectivityBound();
    }

    /**
     * Synchronized against scheduleJob, so an id is marked canceled right after the system cancel
     * and stays marked until a successful schedule removes it. Any CancellationSignal for the id
     * stays in the map.
     */
    final synchronized void cancelJob(JobSchedulerId jobSchedulerId) {
        DebugLogger.debug("PeriodicWorkJobScheduler", "cancelJob() canceling job: %s(%d)", jobSchedulerId.name(), Integer.valueOf(jobSchedulerId.jobId()));
        this.jobScheduler.get().cancel(jobSchedulerId.jobId());
        this.canceledJobs.add(jobSchedulerId);
    }

    /**
     * Order is idle+charging, charging-only, then crash guard; getConnectivityBoundTimerInfos
     * follows the same pattern with four entries.
     */
    private List<TimerInfo> getBatteryBoundTimerInfos() {
        List<TimerInfo> arrayList = new ArrayList<>();
        arrayList.add(getTimerInfo(JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_IDLE_CABLE_JOB_ID));
        arrayList.add(getTimerInfo(JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_CABLE_JOB_ID));
        arrayList.add(getTimerInfo(JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_CRASH_GUARD_JOB_ID));
        return arrayList;
    }

    private List<TimerInfo> getConnectivityBoundTimerInfos() {
        List<TimerInfo> arrayList = new ArrayList<>();
        arrayList.add(getTimerInfo(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_IDLE_CABLE_WIFI_JOB_ID));
        arrayList.add(getTimerInfo(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_WIFI_JOB_ID));
        arrayList.add(getTimerInfo(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_MOBILE_JOB_ID));
        arrayList.add(getTimerInfo(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_CRASH_GUARD_JOB_ID));
        return arrayList;
    }

    /**
     * Each JobInfo carries the clock time at which it was built, under the key that getTimerInfo
     * reads back.
     */
    private PersistableBundle createJobExtras() {
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putLong("pw_job_scheduled_time", this.clock.get().now());
        return persistableBundle;
    }
}
