/*
 * Builds and sends scheduler analytics events describing automatic update checks. The public
 * methods read counters and the stored interval from SchedulerStateStore at call time and hand
 * them to private builders. Each builder obtains an EventBuilder, stops early when the event is
 * not sampled, then adds params drawn from the rollout gate, clock, network, power and battery
 * state before logging. A stored update interval of -1 means none has been saved, and in that case
 * the builders record which scheduler backend is active instead of a time until next check.
 */
package com.facebook.oxygen.appmanager.scheduler.a;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.crudolib.params.StatsBuilder;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.apphealth.battery.BatteryStatsReader;
import com.facebook.oxygen.appmanager.scheduler.b.RolloutGate;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.network.NetworkChecker;

import java.util.Set;

public class SchedulerAnalyticsLogger {

  /**
   * Dependencies are held as providers and obtained through get() at each use, so each lookup
   * happens when an event is built rather than at construction.
   */
  private final Provider<Clock> clock;
  private final Provider<AnalyticsLogger> analyticsLoggerProvider;
  private final Provider<Context> context;
  private final Provider<NetworkChecker> networkInfo;
  private final Provider<BatteryStatsReader> appHealth;
  private final Provider<PowerManager> powerManager;
  private final Provider<SchedulerStateStore> schedulerState;
  private final Provider<RolloutGate> rolloutGate;
  private InjectionContext injectionContext;

  public SchedulerAnalyticsLogger(InjectionContext injectionContext2) {
    // Wraps the caller's context in a child InjectionContext, and the provider lookups below are
    // made against this child.
    injectionContext = new InjectionContext(0, injectionContext2);
    clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK, injectionContext);
    analyticsLoggerProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, injectionContext);
    networkInfo = InjectorRegistry.getProvider(BindingIds.BindingKeys.NETWORK_CHECKER, injectionContext);
    appHealth =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.BATTERY_STATS_READER, injectionContext);
    powerManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.POWER_MANAGER, injectionContext);
    schedulerState =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.SCHEDULER_STATE_STORE, injectionContext);
    rolloutGate = InjectorRegistry.getProvider(BindingIds.BindingKeys.ROLLOUT_GATE, injectionContext);
  }

  public static final SchedulerAnalyticsLogger createInstance(InjectionContext injectionContext,
      Object extra) {
    try {
      // The scope must be entered before construction so the constructor's provider lookups
      // resolve in the given context; finally exits it even if construction throws.
      InjectorRegistry.enterScope(injectionContext);
      return new SchedulerAnalyticsLogger(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * Reads the last-checked time, stored interval and failure count from the state store and
   * forwards them; logSkipped only controls whether the update_check_skipped param is added.
   */
  public void logAutoUpdate(boolean logSkipped) {
    logAutoUpdateEvent(schedulerState.get().getLastChecked(),
                       schedulerState.get().getUpdateInterval(),
                       schedulerState.get().getFailureCount(),
                       logSkipped);
  }

  /**
   * Logs a successful scheduled update check together with the updated packages.
   */
  public void logUpdateSuccess(Set<UpdateInfo> updateInfos) {
    // Snapshots failure, skip and backup counters, the backup-request flag and the stored interval
    // at call time, so the event reflects whatever the store held when this was called.
    logUpdateSuccessEvent(schedulerState.get().getFailureCount(),
                          schedulerState.get().getSkipCount(),
                          schedulerState.get().getBackupCount(),
                          schedulerState.get().isBackupRequested(),
                          schedulerState.get().getUpdateInterval(),
                          updateInfos);
  }

  /**
   * Logs a failed scheduled update check.
   */
  public void logUpdateFailure(Throwable throwable) {
    // throwable must be non-null, since its toString() becomes the failure reason.
    logUpdateFailureEvent(throwable,
                          schedulerState.get().getFailureCount(),
                          schedulerState.get().getUpdateInterval());
  }

  /**
   * A timeUntilNextCheck of -1 means there is no time to report, so the event carries the active
   * scheduler backend flags instead; any other value is logged as is, e.g. (86,400,000, 3,600,000)
   * logs both numbers and no backend flags.
   */
  public void logUpdateInterval(long updateInterval, long timeUntilNextCheck) {
    EventBuilder event = this.analyticsLoggerProvider.get()
                                                         .log(SchedulerAnalyticsEvents.NEW_UPDATE_INTERVAL);
    // Params are only built for sampled events; an unsampled event is dropped without calling
    // log().
    if (event.isSampled()) {
      event.addParam("update_interval", updateInterval);
      if (timeUntilNextCheck == -1) {
        boolean isWorkManagerEnabled = rolloutGate.get().isWorkManagerEnabled();
        event.addParam("is_jobscheduler_active", !isWorkManagerEnabled);
        event.addParam("is_workmanager_active", isWorkManagerEnabled);
      } else {
        event.addParam("time_until_next_check", timeUntilNextCheck);
      }
      event.log();
    }
  }

  private void logAutoUpdateEvent(long lastChecked, long updateInterval, int failureCount, boolean
      logSkipped) {

    EventBuilder event = this.analyticsLoggerProvider.get()
                                                         .log(SchedulerAnalyticsEvents.AUTOUPDATE);

    // Returning early skips every lookup below, including the system-service queries, for events
    // that will not be sent.
    if (!event.isSampled()) {
      return;
    }

    event.addParam("update_interval", updateInterval);
    event.addParam("failure_count", failureCount);
    // 0 is the store's default when no check has been recorded, so the elapsed time is reported as
    // 0 rather than the full clock value; e.g. now 10,000 and lastChecked 4,000 gives 6,000.
    if (lastChecked != 0) {
      event.addParam("time_since_last_check", clock.get().now() - lastChecked);
    } else {
      event.addParam("time_since_last_check", 0);
    }

    // -1 is the store's value when no interval was saved; then backend and intelligent-update gate
    // states are reported, and the charging and idle gates come back false whenever intelligent
    // updates are off, per RolloutGate.
    if (updateInterval == -1) {
      boolean isWorkManagerEnabled = this.rolloutGate.get().isWorkManagerEnabled();
      event.addParam("is_jobscheduler_active", !isWorkManagerEnabled);
      event.addParam("is_workmanager_active", isWorkManagerEnabled);
      boolean allowIntelligentUpdates = this.rolloutGate.get().isIntelligentUpdatesEnabled();
      boolean chargingUpdatesEnabled = this.rolloutGate.get().isChargingUpdatesEnabled();
      boolean idleUpdatesEnabled = this.rolloutGate.get().isIdleUpdatesEnabled();

      event.addParam("are_intelligent_updates", allowIntelligentUpdates);
      event.addParam("are_charging_updates", chargingUpdatesEnabled);
      event.addParam("are_idle_updates", idleUpdatesEnabled);
    } else {
      event.addParam("time_until_next_check", updateInterval - clock.get().now());
    }

    event.addParam("is_wifi_connected", networkInfo.get().isWifiConnected());

    // Doze mode, BatteryManager.isCharging and isAppInactive need API 23, so older devices log
    // none of these three params.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      final boolean isDoze = this.powerManager.get().isDeviceIdleMode();
      event.addParam("is_doze", isDoze);
      final BatteryManager batteryManager =
          (BatteryManager) context.get().getSystemService(Context.BATTERY_SERVICE);
      // getSystemService can return null, in which case is_charging is omitted.
      if (batteryManager != null) {
        boolean isCharging = batteryManager.isCharging();
        event.addParam("is_charging", isCharging);
      }
      try {
        // A null UsageStatsManager or any exception from the lookup lands in the catch below,
        // leaving is_standby out of the event.
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.get()
            .getSystemService(Context.USAGE_STATS_SERVICE);
        boolean isStandby = usageStatsManager.isAppInactive(context.get().getPackageName());
        event.addParam("is_standby", isStandby);
      } catch (Exception e) {
        // Standby state is best effort; failures are ignored.
      }
    }

    long lastSyncDuration = schedulerState.get().getLastSyncLifetime();
    // 0 means no lifetime has been recorded, so the param is omitted rather than sent as zero.
    if (lastSyncDuration != 0) {
      event.addParam("last_sync_lifetime", lastSyncDuration);
    }

    if (logSkipped) {
      event.addParam("update_check_skipped", this.appHealth.get().getBatteryLevel());
    }
    event.addParam("skipped_count", schedulerState.get().getSkipCount());
    event.log();
  }

  private void logUpdateSuccessEvent(
      int failureCount,
      int skipCount,
      int backupCount,
      boolean backupRequested,
      long updateInterval,
      Set<UpdateInfo> updateInfos) {

    EventBuilder event = this.analyticsLoggerProvider.get()
                                                        .log(SchedulerAnalyticsEvents
                                                                    .AUTOUPDATE_SUCCESS);

    if (!event.isSampled()) {
      return;
    }

    event.addParam("failure_count", failureCount);
    event.addParam("skipped_count", skipCount);
    // Same -1 handling as the auto-update event, but without the intelligent, charging and idle
    // gate params.
    if (updateInterval == -1) {
      boolean isWorkManagerEnabled = this.rolloutGate.get().isWorkManagerEnabled();
      event.addParam("is_jobscheduler_active", !isWorkManagerEnabled);
      event.addParam("is_workmanager_active", isWorkManagerEnabled);
    } else {
      event.addParam("time_until_next_check", updateInterval - clock.get().now());
    }

    // An empty set adds no updates map; otherwise each package name maps to its revision as a
    // string, e.g. a revision of 42 is stored as "42".
    if (!updateInfos.isEmpty()) {
      StatsBuilder statsBuilder = event.getParams().addMap("updates");
      for (UpdateInfo updateInfo : updateInfos) {
        statsBuilder.put(updateInfo.getPackageName(), Integer.toString(updateInfo.getRevision()));
      }
    }

    // backup_triggered_count is included only when positive, while is_backup_triggered is always
    // sent.
    if (backupCount > 0) {
      event.addParam("backup_triggered_count", backupCount);
    }

    event.addParam("is_backup_triggered", backupRequested);
    event.log();
  }

  private void logUpdateFailureEvent(Throwable cause, int failureCount, long updateInterval) {
    EventBuilder event = this.analyticsLoggerProvider.get()
                                                        .log(SchedulerAnalyticsEvents
                                                                    .AUTOUPDATE_FAILED);

    if (!event.isSampled()) {
      return;
    }

    event.addParam("failure_count", failureCount);
    // failure_reason uses Throwable.toString(), which gives the class name followed by the message
    // when there is one.
    event.addParam("failure_reason", cause.toString());
    if (updateInterval == -1) {
      boolean isWorkManagerEnabled = this.rolloutGate.get().isWorkManagerEnabled();
      event.addParam("is_jobscheduler_active", !isWorkManagerEnabled);
      event.addParam("is_workmanager_active", isWorkManagerEnabled);
    } else {
      event.addParam("time_until_next_check", updateInterval - clock.get().now());
    }
    event.log();
  }
}
