/*
 * Keeps one guard alarm per periodic-work type, battery and connectivity, aimed at the guard
 * worker's receiver, and records in SharedPreferences when each type last ran and when each guard
 * alarm was last set. Scheduling is reconciled on low-priority init, on a change of the
 * periodic-work gatekeeper and through reschedule2, comparing which types the registry has jobs
 * for with which guard alarms are already pending. Each execution callback stores its time and
 * schedules its guard alarm a full period from now. A single instance is built lazily in the
 * application injection scope.
 */
package com.facebook.preloads.platform.common.periodicwork;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.time.RealtimeSinceBootClock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;
import com.facebook.secure.pendingintent.SecurePendingIntent;

import java.util.Set;

public class PeriodicWorkGuard implements LowPriorityInitializer, GatekeeperStore {
  private static final String TAG = "PeriodicWorkGuard";
  /**
   * Volatile so a thread reading a non-null instance outside the lock sees it fully constructed.
   */
  private static volatile PeriodicWorkGuard instance;
  private final Provider<Context> context;
  private final Provider<AlarmManager> alarmManager;
  private final Provider<RealtimeSinceBootClock> clock;
  private final Provider<com.facebook.common.time.Clock> timeSource;
  private final Provider<PeriodicWorkAlarmScheduler> alarmScheduler;
  private final Provider<PeriodicWorkRegistry> policy;
  private final Provider<SharedPreferences> preferences;
  private InjectionContext scope;
  /**
   * Battery guard period in milliseconds: 259200000 ms is 72 hours, three days.
   */
  public final long batteryPeriodMillis = 259200000L;
  /**
   * Connectivity guard period in milliseconds: 302400000 ms is 84 hours, half a day longer than
   * the battery period.
   */
  public final long connectivityPeriodMillis = 302400000;

  /**
   * Calls made while instance is null take the class lock; construction happens only when a pooled
   * context is obtained, uses the application injector rather than the caller's context, and
   * releases the pooled context even if construction throws. obj is not used.
   */
  public static final PeriodicWorkGuard getInstance(InjectionContext injectionContext2, final Object obj) {
    // Lazily creates the singleton inside the singleton injection scope.
    if (instance == null) {
      synchronized (PeriodicWorkGuard.class) {
        PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(instance, injectionContext2);
        if (pooledInjectionContext != null) {
          try {
            InjectionContext singletonContext = injectionContext2.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(singletonContext);
              instance = new PeriodicWorkGuard(singletonContext);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledInjectionContext.release();
          }
        }
      }
    }
    return instance;
  }

  public PeriodicWorkGuard(final InjectionContext injectionContext2) {
    this.context = InjectorRegistry.getLazy(BindingKeys.CONTEXT_PROVIDER_ID, this.scope);
    this.alarmManager = InjectorRegistry.getLazy(BindingKeys.ALARM_MANAGER, this.scope);
    this.clock = InjectorRegistry.getLazy(BindingKeys.REALTIME_SINCE_BOOT_CLOCK, this.scope);
    this.timeSource = InjectorRegistry.getLazy(BindingKeys.CLOCK_ID, this.scope);
    this.alarmScheduler = InjectorRegistry.getLazy(BindingKeys.PERIODIC_WORK_ALARM_SCHEDULER_ID, this.scope);
    this.policy = InjectorRegistry.getLazy(BindingKeys.PERIODIC_WORK_REGISTRY_ID, this.scope);
    this.preferences = InjectorRegistry.getLazy(BindingKeys.SHARED_PREFERENCES, this.scope);
    this.scope = new InjectionContext(0, injectionContext2);
  }

  @Override
  public void run() {
    // Low-priority init runs the same reconciliation as a gatekeeper change.
    DebugLogger.debug(TAG, "onLowPriorityInit()");
    scheduleAll();
  }

  @Override
  public void onGatekeepersChanged(Set<String> changedGatekeepers) {
    // Any other changed gatekeeper is ignored.
    if (changedGatekeepers.contains("oxygen_preloads_enable_periodicwork")) {
      DebugLogger.debug(TAG, "onGatekeeperChanged()");
      scheduleAll();
    }
  }

  private void scheduleAll() {
    // Asks the alarm scheduler whether each guard alarm is already pending for the guard receiver
    // and lets applySchedule act on the two answers.
    applySchedule(
        alarmScheduler.get().isAlarmScheduled("com.facebook.oxygen.appmanager.periodicwork.GUARD_BATTERY_CALLBACK", PeriodicWorkGuardWorker.PeriodicWorkGuardReceiverHolder.receiverClass),
        alarmScheduler.get().isAlarmScheduled("com.facebook.oxygen.appmanager.periodicwork.GUARD_CONNECTIVITY_CALLBACK", PeriodicWorkGuardWorker.PeriodicWorkGuardReceiverHolder.receiverClass));
  }

  /**
   * For each type there are four cases: jobs and no alarm schedules a guard; jobs and an alarm
   * leaves it alone; no jobs but an alarm cancels it; neither does nothing. For example,
   * hasBatteryJobs true with isBatteryAlarmScheduled false calls scheduleBatteryGuard.
   */
  private void applySchedule(boolean isBatteryAlarmScheduled, boolean isConnectivityAlarmScheduled) {
    DebugLogger.debug(TAG, "schedule() isBatteryAlarmScheduled=%s, isConnectivityAlarmScheduled=%s", isBatteryAlarmScheduled,
        isConnectivityAlarmScheduled);
    if (policy.get().hasBatteryJobs()) {
      if (!isBatteryAlarmScheduled) {
        scheduleBatteryGuard();
      }
    } else if (isBatteryAlarmScheduled) {
      cancelAlarm2("com.facebook.oxygen.appmanager.periodicwork.GUARD_BATTERY_CALLBACK");
    }
    if (policy.get().hasConnectivityJobs()) {
      if (!isConnectivityAlarmScheduled) {
        scheduleConnectivityGuard();
      }
    } else if (isConnectivityAlarmScheduled) {
      cancelAlarm2("com.facebook.oxygen.appmanager.periodicwork.GUARD_CONNECTIVITY_CALLBACK");
    }
  }

  /**
   * Unlike scheduleAll, pending guard alarms are cancelled first and applySchedule is told none
   * exist, so every type that has jobs gets a fresh alarm one period from now and a new last-guard
   * timestamp.
   */
  public void reschedule2() {
    boolean isBatteryAlarmScheduled = alarmScheduler.get().isAlarmScheduled("com.facebook.oxygen.appmanager.periodicwork.GUARD_BATTERY_CALLBACK", PeriodicWorkGuardWorker.PeriodicWorkGuardReceiverHolder.receiverClass);
    boolean isConnectivityAlarmScheduled = alarmScheduler.get().isAlarmScheduled("com.facebook.oxygen.appmanager.periodicwork.GUARD_CONNECTIVITY_CALLBACK", PeriodicWorkGuardWorker.PeriodicWorkGuardReceiverHolder.receiverClass);
    DebugLogger.debug(TAG, "reschedule() isBatteryAlarmScheduled=%s, isConnectivityAlarmScheduled=%s", isBatteryAlarmScheduled,
        isConnectivityAlarmScheduled);
    if (isBatteryAlarmScheduled) {
      cancelAlarm2("com.facebook.oxygen.appmanager.periodicwork.GUARD_BATTERY_CALLBACK");
    }
    if (isConnectivityAlarmScheduled) {
      cancelAlarm2("com.facebook.oxygen.appmanager.periodicwork.GUARD_CONNECTIVITY_CALLBACK");
    }
    applySchedule(false, false);
  }

  /**
   * Stores the execution time from the wall clock source, then sets the battery guard alarm again
   * one full period from now.
   */
  public void onBatteryBoundExecution() {
    DebugLogger.debug(TAG, "executeBatteryBound()");
    // Preference writes and the getters all synchronize on this instance; apply() queues the disk
    // write rather than waiting for it.
    synchronized (this) {
      this.preferences.get().edit().putLong("/oxygen/app_manager/periodicwork/battery_last_executed", this.timeSource.get().now()).apply();
    }
    scheduleBatteryGuard();
  }

  public void onConnectivityBoundExecution() {
    DebugLogger.debug(TAG, "executeConnectivityBound()");
    synchronized (this) {
      this.preferences.get().edit().putLong("/oxygen/app_manager/periodicwork/connectivity_last_executed", this.timeSource.get().now()).apply();
    }
    scheduleConnectivityGuard();
  }

  /**
   * Each stored-time getter returns 0 when its key has never been written.
   */
  public synchronized long getBatteryLastExecuted() {
    return this.preferences.get().getLong("/oxygen/app_manager/periodicwork/battery_last_executed", 0);
  }

  public synchronized long getConnectivityLastExecuted() {
    return this.preferences.get().getLong("/oxygen/app_manager/periodicwork/connectivity_last_executed", 0);
  }

  public synchronized long getBatteryLastGuard() {
    return this.preferences.get().getLong("/oxygen/app_manager/periodicwork/battery_last_guard", 0);
  }

  public synchronized long getConnectivityLastGuard() {
    return this.preferences.get().getLong("/oxygen/app_manager/periodicwork/connectivity_last_guard", 0);
  }

  private void scheduleBatteryGuard() {
    // The first trigger delay and the repeat interval are both the battery period, three days.
    scheduleAlarm2("com.facebook.oxygen.appmanager.periodicwork.GUARD_BATTERY_CALLBACK", this.batteryPeriodMillis,
        this.batteryPeriodMillis, "/oxygen/app_manager/periodicwork/battery_last_guard");
  }

  private void scheduleConnectivityGuard() {
    scheduleAlarm2("com.facebook.oxygen.appmanager.periodicwork.GUARD_CONNECTIVITY_CALLBACK", this.connectivityPeriodMillis,
        this.connectivityPeriodMillis, "/oxygen/app_manager/periodicwork/connectivity_last_guard");
  }

  /**
   * The trigger time passed on is absolute on the since-boot clock, now plus triggerFrom, while
   * the saved last-guard time uses the wall clock source like the last-executed values; the
   * preference is written after the alarm request returns.
   */
  private void scheduleAlarm2(String alarm, long triggerFrom, long period, String save) {
    DebugLogger.verbose(TAG, "scheduleAlarm() schedule alarm=%s in=%s, and repeating=%s", alarm,
        formatDuration(triggerFrom), formatDuration(period));
    this.alarmScheduler.get().scheduleAlarm(this.clock.get().now() + triggerFrom, period, alarm,
        PeriodicWorkGuardWorker.PeriodicWorkGuardReceiverHolder.receiverClass);
    synchronized (this) {
      this.preferences.get().edit().putLong(save, this.timeSource.get().now()).apply();
    }
  }

  private void cancelAlarm2(String alarm) {
    DebugLogger.debug(TAG, "cancelAlarm() alarm=%s", alarm);
    // Cancels through the alarm scheduler keyed by action and guard receiver class, unlike
    // cancelPendingIntent, which targets a service component.
    this.alarmScheduler.get().cancelAlarm(alarm, PeriodicWorkGuardWorker.PeriodicWorkGuardReceiverHolder.receiverClass);
  }

  /**
   * Cancels service-targeted pending intents for the two guard callbacks and the package-replaced
   * action directly through AlarmManager, without going through the alarm scheduler.
   */
  public void cancelAllAlarms() {
    cancelPendingIntent("com.facebook.oxygen.appmanager.periodicwork.GUARD_BATTERY_CALLBACK");
    cancelPendingIntent("com.facebook.oxygen.appmanager.periodicwork.GUARD_CONNECTIVITY_CALLBACK");
    cancelPendingIntent("com.facebook.oxygen.appmanager.periodicwork.GUARD_PACKAGE_REPLACED");
  }

  private void cancelPendingIntent(String guard) {
    ComponentName componentName = new ComponentName(this.context.get(), "com.facebook.oxygen.appmanager.periodicwork.PeriodicWorkGuardService");
    Intent intent = new Intent(guard);
    intent.setComponent(componentName);
    // FLAG_NO_CREATE returns null instead of creating a pending intent when none matches, so only
    // an existing one for this service component, action and request code 0 is cancelled.
    PendingIntent service = SecurePendingIntent.newBuilder().setIntent(intent, this.context.get().getClassLoader()).getService(this.context.get(), 0, PendingIntent.FLAG_NO_CREATE);
    if (service != null) {
      this.alarmManager.get().cancel(service);
    }
  }

  private String formatDuration(long triggerFrom) {
    // Integer division truncates each unit: 259200000 gives 4320mins(72hrs,3days) and 302400000
    // gives 5040mins(84hrs,3days).
    return StringUtils.format("%dmins(%dhrs,%ddays)", triggerFrom / 60000, triggerFrom / 3600000, triggerFrom / 86400000L);
  }
}
