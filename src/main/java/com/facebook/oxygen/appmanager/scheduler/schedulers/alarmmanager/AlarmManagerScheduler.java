/*
 * Runs periodic update checks through AlarmManager while the JobScheduler rollout is off.
 * reschedule starts a check, and once its future completes, UpdateRunnable calls scheduleNext on
 * the executor. scheduleNext sets one RTC alarm at now plus getDelayMillis, and that alarm
 * broadcasts "check" to AlarmManagerReceiver, whose service calls reschedule again and closes the
 * loop. The delay starts from the stored interval, drops to 5 minutes during OOBE, is capped by an
 * exponential backoff after failures, and has the time already passed since the last check
 * subtracted from it.
 */
package com.facebook.oxygen.appmanager.scheduler.schedulers.alarmmanager;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.common.oobe.OobeChecker;
import com.facebook.oxygen.appmanager.scheduler.a.SchedulerStateStore;
import com.facebook.oxygen.appmanager.scheduler.b.RolloutGate;
import com.facebook.oxygen.appmanager.scheduler.schedulers.UpdateScheduler;
import com.facebook.oxygen.appmanager.scheduler.schedulers.UpdateUseCase;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.concurrent.Executor;

import java.util.concurrent.TimeUnit;

/**
 * {@link UpdateScheduler} implementation which uses AlarmManager to perform update checks.
 */
@SuppressLint("AlarmManagerUse")
public class AlarmManagerScheduler implements UpdateScheduler {
  /**
   * Backoff steps in minutes, doubling from 1 to 4096. Failure count n uses entry n-1, and any
   * count past the end stays on the last entry.
   */
  static final int[] BACKOFF_MINUTES =
      new int[] {
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096,
      };
  private final Provider<UpdateUseCase> updateUseCaseProvider;

  private final Provider<Context> contextProvider;
  private final Provider<AlarmManager> alarmManagerProvider;
  private final Provider<SchedulerStateStore> schedulerConfigProvider;
  private final Provider<OobeChecker> batterySaverProvider;
  private final Provider<Clock> clockProvider;
  private final Provider<RolloutGate> updateGateProvider;
  private final Provider<Executor> executorProvider;
  private InjectionContext injectionContext;

  /**
   * Enters the injector scope for the constructor's provider lookups and exits it in finally, even
   * if construction throws.
   */
  public static final AlarmManagerScheduler create(InjectionContext injectorLike, Object unused) {
    try {
      InjectorRegistry.enterScope(injectorLike);
      return new AlarmManagerScheduler(injectorLike);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public AlarmManagerScheduler(InjectionContext injectorLike) {
    injectionContext = new InjectionContext(0, injectorLike);
    updateUseCaseProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_USE_CASE_ID, injectionContext);
    contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionContext);
    alarmManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ALARM_MANAGER, injectionContext);
    schedulerConfigProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.SCHEDULER_STATE_STORE_ID, injectionContext);
    batterySaverProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.OOBE_CHECKER, injectionContext);
    clockProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, injectionContext);
    updateGateProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ROLLOUT_GATE_ID, injectionContext);
    executorProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.EXECUTOR, injectionContext);
  }

  /**
   * Schedule the next update to run after the computed delay.
   */
  public void scheduleNext() {
    long delay = getDelayMillis();
    long triggerAtMillis = clockProvider.get().now() + delay;
    DebugLogger.debug(
        "UpdateAlarmScheduler",
        "Next update in %d s (in %d m)",
        TimeUnit.SECONDS.convert(delay, TimeUnit.MILLISECONDS),
        TimeUnit.MINUTES.convert(delay, TimeUnit.MILLISECONDS));
    // RTC makes triggerAtMillis an absolute wall-clock time, and the alarm does not wake a
    // sleeping device. Setting it again with a matching pending intent replaces the earlier alarm
    // rather than adding a second one.
    alarmManagerProvider
        .get()
        .set(AlarmManager.RTC, triggerAtMillis, createPendingIntent());
  }

  @Override
  public void reschedule(boolean initialPeriod) {
    // With the rollout on, neither a check nor a new alarm happens here, so the alarm chain ends.
    if (updateGateProvider.get().isJobSchedulerRolloutEnabled()) {
      // We won't reschedule if the job scheduler API is to be used.
      return;
    }
    ListenableFuture<UpdateUseCase.UpdateResult> future =
        updateUseCaseProvider.get().checkForUpdate(initialPeriod);
    // The listener runs whether the check succeeded, was skipped or failed, so the next alarm is
    // set in every case. Any result affects the next delay only through the stored state that
    // getDelayMillis reads.
    future.addListener(new UpdateRunnable(this), executorProvider.get());
  }

  /**
   * Cancels the pending "check" alarm first, then the update tasks in flight. The cancel matches
   * because createPendingIntent rebuilds the same intent.
   */
  public void cancelAlarm() {
    alarmManagerProvider.get().cancel(createPendingIntent());
    updateUseCaseProvider.get().cancelUpdates();
  }

  @Override
  public void stopUpdates() {
    updateUseCaseProvider.get().stopUpdates();
  }

  /**
   * Time left until the next check. Example: a base interval of 60 min with the last check 20 min
   * ago gives 40 min. A last-check time later than now counts as 0 elapsed and gives the full 60
   * min. A last check 90 min ago gives 0, so the alarm fires at once.
   */
  public long getDelayMillis() {
    long interval = getBaseIntervalMillis();
    long delayFromLastCheck = clockProvider.get().now() - schedulerConfigProvider.get().getLastChecked();
    delayFromLastCheck = (delayFromLastCheck < 0l) ? 0 : delayFromLastCheck;
    interval -= delayFromLastCheck;
    return (interval < 0) ? 0 : interval;
  }

  /**
   * OOBE overrides everything else. Otherwise, an interval of 6 h with failure count 3 gives min(4
   * min, 6 h) = 4 min, while no failures give the full 6 h.
   */
  long getBaseIntervalMillis() {
    if (batterySaverProvider.get().checkOobeInProgress()) {
      return TimeUnit.MINUTES.toMillis(5);
    }

    long configValue =
        schedulerConfigProvider.get()
            .getUpdateIntervalOrDefault(SchedulerStateStore.DEFAULT_INTERVAL_MILLIS);
    int failureCount = schedulerConfigProvider.get().getFailureCount();
    if (failureCount > 0) {
      return Math.min(backoffMillis(failureCount), configValue);
    }
    return configValue;
  }

  private PendingIntent createPendingIntent() {
    Intent intent = new Intent(contextProvider.get(), AlarmManagerReceiver.class);
    intent.setAction("check");
    return SecurePendingIntent.newBuilder()
        .setIntent(intent, contextProvider.get().getClassLoader())
        .internalScope()
        .getBroadcast(contextProvider.get(), 0, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /** Returns a backoff time in ms, based on the a number of failures. */
  private static long backoffMillis(final int failureCount) {
    // getBaseIntervalMillis only calls this with a positive count. For any other count,
    // Long.MAX_VALUE makes Math.min fall back to the configured interval.
    if (failureCount <= 0) {
      return Long.MAX_VALUE;
    }
    // Example: count 1 gives slot 0, which is 1 min; count 5 gives 16 min; count 20 gives slot
    // min(19, 12) = 12, which is 4096 min.
    final int slot = Math.min(failureCount - 1, BACKOFF_MINUTES.length - 1);
    return TimeUnit.MINUTES.toMillis(BACKOFF_MINUTES[slot]);
  }
}
