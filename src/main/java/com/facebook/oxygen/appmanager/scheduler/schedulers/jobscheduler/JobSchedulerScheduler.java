/*
 * Drives update checks through the platform JobScheduler, backed by an AlarmManager alarm.
 * scheduleAll registers a persisted periodic update job, a one-minute job during OOBE, and a
 * backup alarm three days out. Both jobs start JobSchedulerService, which calls runUpdateNow; the
 * alarm reaches JobSchedulerReceiver and its service, which call reschedule(true) to check and
 * re-arm the alarm. cancelAll undoes all three and cancels in-flight tasks. The jobs are keyed by
 * fixed ids and the alarm by a matching pending intent, so scheduling again replaces them rather
 * than adding copies.
 */
package com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.common.oobe.OobeChecker;
import com.facebook.oxygen.appmanager.scheduler.a.SchedulerStateStore;
import com.facebook.oxygen.appmanager.scheduler.schedulers.UpdateScheduler;
import com.facebook.oxygen.appmanager.scheduler.schedulers.UpdateUseCase;
import com.facebook.oxygen.common.jobscheduler.JobSchedulerHelper;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

/**
 * {@link UpdateScheduler} implementation for API_LEVEL >= 21, which uses android {@link JobInfo}
 * for scheduling.
 */
@SuppressLint({"MissingPermission", "AlarmManagerUse"})
@TargetApi(21)
public class JobSchedulerScheduler implements UpdateScheduler {

  // One minute in ms, used as the OOBE job's interval and as the value stored in its extras.
  public static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);
  // Interval in minutes, passed as the fallback to getUpdateIntervalOrDefault in
  // scheduleUpdateJob.
  private final Provider<Integer> intervalProvider;
  private final Provider<Context> contextProvider;
  private final Provider<AlarmManager> alarmManagerProvider;
  private final Provider<JobScheduler> jobSchedulerProvider;
  private final Provider<JobSchedulerHelper> jobInfoStore;
  private final Provider<SchedulerStateStore> schedulerConfigProvider;
  private final Provider<OobeChecker> batterySaverProvider;
  private final Provider<UpdateUseCase> updateUseCaseProvider;
  private final Provider<Clock> clockProvider;
  private InjectionContext injectionContext;

  // Enters the injector scope for the constructor's lookups and exits it in finally, even if
  // construction throws.
  public static final JobSchedulerScheduler create(InjectionContext injectorLike, Object unused) {
    try {
      InjectorRegistry.enterScope(injectorLike);
      return new JobSchedulerScheduler(injectorLike);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public JobSchedulerScheduler(InjectionContext injectorLike) {
    injectionContext = new InjectionContext(0, injectorLike);
    intervalProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INTERVAL_MINUTES_ID, injectionContext);
    contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionContext);
    alarmManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ALARM_MANAGER, injectionContext);
    jobSchedulerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_SCHEDULER, injectionContext);
    jobInfoStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_SCHEDULER_HELPER_ID, injectionContext);
    schedulerConfigProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.SCHEDULER_STATE_STORE_ID, injectionContext);
    batterySaverProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.OOBE_CHECKER, injectionContext);
    updateUseCaseProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_USE_CASE_ID, injectionContext);
    clockProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, injectionContext);
  }

  /**
   * Schedules the periodic update job, the OOBE job while OOBE is in progress, and the backup
   * alarm.
   *
   * <p>The periodic update job is not scheduled again if it is already scheduled with the same
   * service and interval.
   */
  public void scheduleAll() {
    // The update job is set first, and the OOBE job only while OOBE is in progress. The backup
    // alarm is set on every call, which moves it to three days from now.
    scheduleUpdateJob();
    if (batterySaverProvider.get().checkOobeInProgress()) {
      scheduleOobeJob();
    }
    scheduleBackupAlarm();
  }

  /**
   * Triggers update immediately.
   */
  public ListenableFuture<UpdateUseCase.UpdateResult> runUpdateNow() {
    // Every run of either job comes through here, so the OOBE job is dropped on the first run
    // after OOBE ends. Cancelling an id that is not scheduled has no effect.
    if (!batterySaverProvider.get().checkOobeInProgress()) {
      // If not in OOBE mode, we will cancel the OOBE job.
      jobSchedulerProvider.get().cancel(JobSchedulerId.SCHEDULER_OOBE_UPDATE_JOB_ID.jobId());
    }
    // Unlike reschedule, this always passes false and returns the future, so the caller can report
    // the job's result.
    return updateUseCaseProvider.get().checkForUpdate(false);
  }

  /**
   * Runs an update check and, if requested, sets the backup alarm again.
   *
   * @param initialPeriod whether uses the initial period.
   */
  @Override
  public void reschedule(boolean initialPeriod)  {
    // Nothing waits for the check here. Only when initialPeriod is true is the backup alarm also
    // moved three days ahead.
    updateUseCaseProvider.get().checkForUpdate(initialPeriod);
    if (initialPeriod) {
      scheduleBackupAlarm();
    }
  }

  /**
   * Cancels the scheduled jobs, the backup alarm and the update tasks.
   */
  public void cancelAll() {
    // Both job ids are cancelled even when one of them was never scheduled, in which case that
    // cancel does nothing.
    jobSchedulerProvider.get().cancel(JobSchedulerId.SCHEDULER_UPDATE_JOB_ID.jobId());
    jobSchedulerProvider.get().cancel(JobSchedulerId.SCHEDULER_OOBE_UPDATE_JOB_ID.jobId());

    // The rebuilt pending intent matches the backup alarm's by target, action and request code 0,
    // so the cancel reaches it.
    PendingIntent pendingIntent = createBackupPendingIntent();
    if (pendingIntent != null) {
      alarmManagerProvider.get().cancel(pendingIntent);
    }

    updateUseCaseProvider.get().cancelUpdates();
  }

  // Uses the same target, action and request code as the intent scheduleBackupAlarm sets, which is
  // what lets cancelAll match the alarm.
  private PendingIntent createBackupPendingIntent() {
    Intent intent = new Intent(contextProvider.get(), JobSchedulerReceiver.class);
    intent.setAction("backupJobSchedulerCheck");
    return SecurePendingIntent.newBuilder()
        .setIntent(intent, contextProvider.get().getClassLoader())
        .internalScope()
        .getBroadcast(contextProvider.get(), 0, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @Override
  public void stopUpdates() {
    updateUseCaseProvider.get().stopUpdates();
  }

  private void scheduleUpdateJob() {
    JobInfo existingJob = getJobInfo(JobSchedulerId.SCHEDULER_UPDATE_JOB_ID.jobId());

    ComponentName service =
        new ComponentName(contextProvider.get().getPackageName(), JobSchedulerService.class.getName());

    // Example: a default of 60 minutes becomes 3,600,000 ms, which is passed as the fallback
    // interval.
    long defaultIntervalMillis = TimeUnit.MINUTES.toMillis(intervalProvider.get());
    long intervalMillis =
        schedulerConfigProvider.get().getUpdateIntervalOrDefault(defaultIntervalMillis);

    // Returns early when the pending job already targets the same service with the same interval,
    // because scheduling again under the same id would replace that pending job.
    if (existingJob != null
        && existingJob.getService().equals(service)
        && existingJob.getIntervalMillis() == intervalMillis) {
      return;
    }

    // The chosen interval also goes into the job's extras under "interval".
    PersistableBundle bundle = buildIntervalBundle(intervalMillis);

    // The job is periodic at the chosen interval, retries with exponential backoff starting at one
    // minute, needs any network, and is persisted across device reboots.
    JobInfo.Builder builder =
        new JobInfo.Builder(JobSchedulerId.SCHEDULER_UPDATE_JOB_ID.jobId(), service)
            .setPeriodic(intervalMillis)
            .setBackoffCriteria(TimeUnit.MINUTES.toMillis(1), JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(bundle)
            .setPersisted(true);

    jobSchedulerProvider.get().schedule(builder.build());
  }

  private void scheduleOobeJob() {
    PersistableBundle bundle = buildIntervalBundle(ONE_MINUTE_MILLIS);

    // Uses the same service as the update job but a separate id, a one-minute period and linear
    // backoff. Unlike scheduleUpdateJob, it is scheduled again on every call without checking for
    // an existing job.
    JobInfo.Builder builder =
        new JobInfo.Builder(
                JobSchedulerId.SCHEDULER_OOBE_UPDATE_JOB_ID.jobId(),
                new ComponentName(
                    contextProvider.get().getPackageName(), JobSchedulerService.class.getName()))
            .setPeriodic(TimeUnit.MINUTES.toMillis(1))
            .setBackoffCriteria(TimeUnit.MINUTES.toMillis(1), JobInfo.BACKOFF_POLICY_LINEAR)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(bundle)
            .setPersisted(true);
    jobSchedulerProvider.get().schedule(builder.build());
  }

  private void scheduleBackupAlarm() {
    // RTC alarm three days from now. Setting it again with a matching pending intent replaces the
    // earlier one, so at most one backup alarm is pending.
    alarmManagerProvider
        .get()
        .set(
            AlarmManager.RTC,
            clockProvider.get().now() + TimeUnit.DAYS.toMillis(3),
            createBackupPendingIntent());
  }

  // Looks up the job with this id through JobSchedulerHelper. scheduleUpdateJob treats null as no
  // job scheduled.
  private JobInfo getJobInfo(int jobId) {
    return jobInfoStore.get().getPendingJob2(jobId);
  }

  // Builds the extras bundle holding the interval in ms under the key "interval".
  private static PersistableBundle buildIntervalBundle(long intervalMillis) {
    PersistableBundle bundle = new PersistableBundle();
    bundle.putLong("interval", intervalMillis);
    return bundle;
  }
}
