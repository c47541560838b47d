/*
 * Decides whether a scheduled or backup auto-update run should go ahead, and runs the update cycle
 * on a background executor. checkForUpdate is the entry point: it applies the skip rules (OOBE,
 * restricted mode, disabled auto-update, too frequent, low battery) and records the check time in
 * the state store. When the run is not skipped, it submits an UpdateCycleCallable and keeps that
 * future for cancelUpdates. The callable calls back into the package-private stage methods here in
 * a fixed order. Collaborators come from injected Providers through get() at each use, and the
 * state store is shared with the callable, which reads it directly.
 */
package com.facebook.oxygen.appmanager.scheduler;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.periodic.AppManagerStatsReporter;
import com.facebook.oxygen.appmanager.apphealth.analytics.AppHealthReporter;
import com.facebook.oxygen.appmanager.apphealth.battery.BatteryStatsReader;
import com.facebook.oxygen.appmanager.apphealth.checks.AppHealthChecker;
import com.facebook.oxygen.appmanager.common.oobe.OobeChecker;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.SoftRestrictedModeUtils;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.protocol.common.FirstPartyInfo;
import com.facebook.oxygen.appmanager.protocol.common.StringHolder;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.scheduler.SchedulerModule.SchedulerIds;
import com.facebook.oxygen.appmanager.scheduler.b.RolloutGate;
import com.facebook.oxygen.appmanager.scheduler.schedulers.UpdateUseCase;
import com.facebook.oxygen.appmanager.scheduler.a.SchedulerAnalyticsLogger;
import com.facebook.oxygen.appmanager.scheduler.a.SchedulerStateStore;
import com.facebook.oxygen.appmanager.thirdparty.AppSyncManager;
import com.facebook.oxygen.appmanager.update.core.UpdateManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.zerorating.updates.ZeroRatingUpdater;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class UpdateSchedulerUseCase implements UpdateUseCase {
  /** The executor that runs update tasks. */
  private final Provider<ListeningExecutorService> backgroundExecutor;
  private final Provider<SchedulerAnalyticsLogger> scheduleController;
  /**
   * Package-visible so UpdateCycleCallable can record the sync time after its last stage.
   */
  final Provider<SchedulerStateStore> updateStore;
  private final Provider<RolloutGate> deviceStateProvider;
  private final Provider<OobeChecker> oobeManager;
  private final Provider<RestrictedModeController> restrictedModeManager;
  private final Provider<Clock> clock;
  private final Provider<BatteryStatsReader> batteryMonitor;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<SharedPreferences> sharedPreferences;
  private final Provider<ReleaseProtocolClient> managedAppsClient;
  private final Provider<FirstPartyAppStore> managedAppsInstaller;
  private final Provider<NetworkExceptionManager> networkErrorManager;
  private final Provider<UpdateManager> updateChecker;
  private final Provider<AppSyncManager> appSyncManager;
  private final Provider<AppManagerStatsReporter> healthReporter;

  private final Provider<AppHealthReporter> appHealthReporter;
  private final Provider<AppHealthChecker> appHealthChecker;
  private final Provider<FeatureFlags> gatekeeperSync;
  private final Provider<QuickExperimentProvider> qeSync;

  private final Provider<ZeroRatingUpdater> zeroRatingUpdates;
  private final Provider<SoftRestrictedModeUtils> softRestrictedMode;

  /**
   * Future of the most recently submitted update cycle; null until the first submission, and left
   * unchanged by runs that return an already-completed future.
   */
  private ListenableFuture<UpdateResult> pendingUpdate;
  private InjectionContext injector;

  /**
   * Wraps the given context in a new InjectionContext and resolves one Provider per collaborator;
   * the instances themselves are obtained through get() where each is used.
   */
  public UpdateSchedulerUseCase(InjectionContext injectorContext) {
    injector = new InjectionContext(0, injectorContext);
    backgroundExecutor = InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, injector);
    scheduleController = InjectorRegistry.getProvider(BindingIds.BindingKeys.SCHEDULER_ANALYTICS_LOGGER, injector);
    updateStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.SCHEDULER_STATE_STORE, injector);
    deviceStateProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ROLLOUT_GATE, injector);
    oobeManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.OOBE_CHECKER, injector);
    restrictedModeManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injector);

    clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK, injector);

    batteryMonitor = InjectorRegistry.getProvider(BindingIds.BindingKeys.BATTERY_STATS_READER, injector);
    errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injector);
    sharedPreferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, injector);

    managedAppsClient = InjectorRegistry.getProvider(BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, injector);

    managedAppsInstaller = InjectorRegistry.getProvider(BindingIds.BindingKeys.FIRST_PARTY_APP_STORE, injector);

    networkErrorManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.NETWORK_EXCEPTION_MANAGER, injector);
    updateChecker = InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER, injector);
    appSyncManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_SYNC_MANAGER, injector);
    healthReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_MANAGER_STATS_REPORTER, injector);
    appHealthReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_HEALTH_REPORTER, injector);
    appHealthChecker = InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_HEALTH_CHECKER, injector);

    gatekeeperSync = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injector);
    qeSync = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, injector);

    zeroRatingUpdates = InjectorRegistry.getProvider(BindingIds.BindingKeys.ZERO_RATING_UPDATER, injector);
    softRestrictedMode = InjectorRegistry.getProvider(BindingIds.BindingKeys.SOFT_RESTRICTED_MODE_UTILS, injector);
  }

  /**
   * Looks up the instance registered under updateCheckId instead of building a new one.
   */
  public static final UpdateSchedulerUseCase getInstance(InjectionContext ctx) {
    return (UpdateSchedulerUseCase) InjectorRegistry.getInstance(SchedulerIds.updateCheckId, ctx, null);
  }

  /**
   * Builds an instance inside the injector scope of the given context; the finally block exits the
   * scope even when construction throws.
   */
  public static final UpdateSchedulerUseCase create(InjectionContext injectorContext, Object callback) {
    try {
      InjectorRegistry.enterScope(injectorContext);
      return new UpdateSchedulerUseCase(injectorContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * Returns a future of the cycle, or an already-completed future when the run is skipped. With
   * jobSchedulerFailed true, every skip rule and the battery check are bypassed, the backup is
   * counted, and a cycle is always submitted.
   */
  @Override
  public ListenableFuture<UpdateResult> checkForUpdate(boolean jobSchedulerFailed) {
    // Computed before branching so logAutoUpdate below can use it; on the backup path it has no
    // effect because that call masks it with !jobSchedulerFailed.
    boolean batteryLow = isChargingWithBatteryOk();
    ListenableFuture<UpdateResult> result = null;

    if (jobSchedulerFailed) {
      // Read before recordLastChecked below overwrites it, so the warning carries the previous
      // check time.
      long lastUpdateTime = updateStore.get().getLastChecked();
      errorReporter.get().logWarning("SHCEDULER_JOBSCHEDULER_BACKUP_USED",
              "JS failed to run, last update time: " + lastUpdateTime);
      updateStore.get().incrementBackupCount();
    } else {
      // shouldSkipUpdates runs first and may report restricted-mode analytics. OOBE is then
      // checked on its own because shouldSkipUpdates lets OOBE through when an auto flow is
      // enabled, while here OOBE still ends the run.
      boolean skipUpdates = shouldSkipUpdates();
      boolean oobeMode = oobeManager.get().checkOobeInProgress();
      if (skipUpdates || oobeMode) {
        // Mark as it's done.
        updateStore.get().recordLastChecked();
        // With both OOBE and a skip rule true, OOBE decides and the result is FAILURE.
        return Futures.immediateFuture(
            oobeMode ? UpdateResult.FAILURE : UpdateResult.SKIPPED);
      }
      // Unlike the branch above, a low battery does not return early: it still clears the backup
      // request, logs the auto-update and stamps the check time.
      if (batteryLow) {
        result = Futures.immediateFuture(UpdateResult.SKIPPED);
        updateStore.get().incrementSkipCount();
      }
      // Not a backup run, so the backup request is cleared.
      updateStore.get().clearBackupRequest();
    }

    // Passes true only for a non-backup run skipped by low battery.
    scheduleController.get().logAutoUpdate(batteryLow && !jobSchedulerFailed);

    // Mark as it's done/in progress/attempted.
    updateStore.get().recordLastChecked();

    // Every path reaches a recordLastChecked call, so even a skipped run restarts the 15-minute
    // window in isTooFrequent. result is still null only when nothing skipped the run, and only
    // then is a cycle submitted and kept.
    if (result == null) {
      pendingUpdate = submitUpdateCycle();
      result = pendingUpdate;
    }
    return result;
  }

  @Override
  public void cancelUpdates() {
    // Reads the field once into a local so the null check and cancel act on the same future.
    // cancel(true) interrupts a running cycle, and the blocking get() calls in awaitPendingSync
    // and syncZeroRating catch and ignore that interruption.
    ListenableFuture<UpdateResult> pendingUpdate = this.pendingUpdate;
    if (pendingUpdate != null) {
      pendingUpdate.cancel(true);
    }
  }

  @Override
  public void stopUpdates() {
    // Queues the update-interval refresh on the background executor and returns without waiting
    // for it.
    backgroundExecutor.get().execute(new FetchUpdateIntervalTask(this));
  }

  private void schedulePeriodicReport() {
    // Called only from reportSoftRestrictedMode, so periodic stats are still sent while updates
    // are skipped in soft restricted mode.
    backgroundExecutor.get().execute(new PeriodicReportTask(this));
  }

  @SuppressLint("CatchGeneralException")
  private ListenableFuture<UpdateResult> submitUpdateCycle() {
    // Each call submits a new UpdateCycleCallable; the returned future completes with the result
    // of checkForUpdates.
    return backgroundExecutor.get().submit(new UpdateCycleCallable(this));
  }

  @SuppressLint("CatchGeneralException")
  final void fetchManagedApps() {
    try {
      String hash = sharedPreferences.get().getString(
              "/oxygen/app_manager/managed_apps_hash",
              "default");

      StringHolder hashHolder = new StringHolder(hash);
      FirstPartyInfo req = managedAppsClient.get().getFirstPartyInfo(hashHolder);

      // A null hash in the response makes this false, so the list is applied.
      boolean hashIsSame = hash.equals(req.hash);

      DebugLogger.debug("UpdateSchedulerUseCase",
              "fetchManagedApps(): Managed App hashIsSame=%s",
              hashIsSame);

      // Always store the contract name and UUID, even when the hash has not changed.
      sharedPreferences.get().edit()
              .putString("/oxygen/app_manager/managed_apps_contract_name",
                      req.name)
              .putString("/oxygen/app_manager/managed_apps_contract_uuid",
                      req.downloadUrl)
              .apply();

      if (!hashIsSame) {
        // The managed app list changed: apply it and store the new hash.
        managedAppsInstaller.get().updateManagedApps(req.entries);
        sharedPreferences.get().edit()
                .putString("/oxygen/app_manager/managed_apps_hash",
                        req.hash)
                .apply();
      }
    } catch (Exception e) {
      // Network failures are dropped without logging, and other failures are logged and reported;
      // either way the method returns normally and the cycle continues.
      if (!networkErrorManager.get().isNetworkException(e)) {
        DebugLogger.error("UpdateSchedulerUseCase",
                "fetchManagedApps(): Managed App Sync Failed.", e);
        errorReporter.get().logError("SHCEDULER_MANAGED_APPS_SYNC_FAILED",
                e);
      }
    }
  }

  @SuppressLint("CatchGeneralException")
  final UpdateResult checkForUpdates() {
    try {
      Set<UpdateInfo> updateInfoSet =
              updateChecker.get().checkUpdates2();
      scheduleController.get().logUpdateSuccess(updateInfoSet);
      updateStore.get().resetCounters();
      return UpdateResult.SUCCESS;
    } catch (Exception e) {
      updateStore.get().incrementFailureCount();
      scheduleController.get().logUpdateFailure(e);
      // Every failure is counted and logged to analytics; only non-network failures also go to the
      // error reporter.
      if (!networkErrorManager.get().isNetworkException(e)) {
        errorReporter.get().logError("SHCEDULER_CHECK_UPDATE_FAILED",
                "Failed to fetch updates.", e);
      } else {
        DebugLogger.verbose("UpdateSchedulerUseCase", "Network request failed.",
                e);
      }
      return UpdateResult.FAILURE;
    }
  }

  @SuppressLint("CatchGeneralException")
  final void awaitPendingSync() {
    try {
      // Blocks the cycle thread until a pending app sync finishes, so later stages run after it.
      // Any failure, including interruption from cancelUpdates, is swallowed.
      if (appSyncManager.get().isSyncPending()) {
        appSyncManager.get().startSync().get();
      }
    } catch (Exception e) {
      // Failures are ignored.
    }
  }

  @SuppressLint("CatchGeneralException")
  final void fetchUpdateInterval() {
    DebugLogger.debug("UpdateSchedulerUseCase", "fetchUpdateInterval(): connected");
    try {
      int availableSize = managedAppsClient.get().getDeviceCount();
      long updateInterval = updateStore.get().getUpdateInterval();
      // Update interval must be at least one minute.
      availableSize = Math.max(availableSize, 1);
      // Example: a count of 0 or below becomes 1 minute, 60000 ms; a count of 30 gives 1800000 ms.
      long newUpdateInterval =
              TimeUnit.MINUTES.toMillis(availableSize);
      // Writes and logs only on change, so repeated calls with the same count store nothing.
      if (newUpdateInterval != updateInterval) {
        updateStore.get().setUpdateInterval(newUpdateInterval);
        scheduleController.get()
                .logUpdateInterval(newUpdateInterval, -1L);
      }
    } catch (Exception e) {
      if (!networkErrorManager.get().isNetworkException(e)) {
        errorReporter.get().logError("SHCEDULER_CHECK_FAILED",
                "Failed to get update interval.", e);
      }
    }
  }

  @SuppressLint("CatchGeneralException")
  final void reportPeriodicStats() {
    try {
      // The three reports share one try, so an exception in an earlier one skips the later ones.
      // Unlike the sync stages, network errors are reported here too.
      healthReporter.get().report();
      appHealthReporter.get().reportAppHealth();
      appHealthChecker.get().checkAppHealth();
    } catch (Exception e) {
      errorReporter.get().logError("SHCEDULER_PERIODIC_REPORT_FAILED", e);
    }
  }

  @SuppressLint("CatchGeneralException")
  public void syncGatekeeper() {
    try {
      // Catches Throwable rather than Exception, so even an Error from the flag sync does not end
      // the cycle; only non-network failures are reported.
      gatekeeperSync.get().syncFromServer();
    } catch (Throwable e) {
      if (!networkErrorManager.get().isNetworkException(e)) {
        errorReporter.get().logError("SHCEDULER_GATEKEEPER_SYNC_FAILED", e);
      }
    }
  }

  @SuppressLint("CatchGeneralException")
  public void syncQe() {
    try {
      // Same handling as syncGatekeeper, including Throwable.
      qeSync.get().sync();
    } catch (Throwable e) {
      if (!networkErrorManager.get().isNetworkException(e)) {
        errorReporter.get().logError("SHCEDULER_QE_SYNC_FAILED", e);
      }
    }
  }

  @SuppressLint("CatchGeneralException")
  final void syncZeroRating() {
    try {
      // Blocks until the zero-rating package update completes; failures and interruption are
      // swallowed.
      zeroRatingUpdates.get().updatePackages().get();
    } catch (Exception e) {
      // Failures are ignored.
    }
  }

  private boolean shouldSkipUpdates() {
    // Checks the skip rules in order and stops at the first that applies: OOBE without an auto
    // flow, restricted mode, auto-update disabled, then too frequent. An auto flow means the
    // JobScheduler rollout or WorkManager is enabled.
    boolean autoFlowEnabled = deviceStateProvider.get().isJobSchedulerRolloutEnabled();
    autoFlowEnabled = autoFlowEnabled || deviceStateProvider.get().isWorkManagerEnabled();

    if (oobeManager.get().checkOobeInProgress() && !autoFlowEnabled) {
      DebugLogger.debug("UpdateSchedulerUseCase",
              "Skipping autoupdates: oobe in progress.");
      return true;
    } else {
      // Restricted mode is the only rule with side effects: it may queue a periodic report, and it
      // records a restricted event before skipping.
      if (restrictedModeManager.get().isRestricted()) {
        reportSoftRestrictedMode();
        restrictedModeManager.get().reportRestrictedEvent("scheduler", "request updates");
        DebugLogger.debug("UpdateSchedulerUseCase",
                "Skipping autoupdates: restricted mode");
        return true;
      } else if (!updateStore.get().isAutoUpdateEnabled()) {
        DebugLogger.warn("UpdateSchedulerUseCase",
                "Skipping autoupdates: auto updates are disabled.");
        return true;
      }
    }

    if (isTooFrequent()) {
      DebugLogger.warn("UpdateSchedulerUseCase",
              "Skipping autoupdate: Too frequent auto update");
      return true;
    }

    return false;
  }

  @SuppressLint("CatchGeneralException")
  private void reportSoftRestrictedMode() {
    // Catches Throwable so a reporting failure never keeps shouldSkipUpdates from returning its
    // skip result.
    try {
      if (softRestrictedMode.get().isSoftRestrictedMode()) {
        DebugLogger.debug("UpdateSchedulerUseCase", "Report periodic: soft restricted mode");
        schedulePeriodicReport();
      }
    } catch (Throwable err) {
      errorReporter.get().logError("SHCEDULER_SOFT_RM_REPORTING_FAILED",
          "Exception while reporting analytics in SoftRestrictedMode", err);
    }
  }

  boolean isTooFrequent() {
    // Updating is always allowed if an update just failed.
    if (updateStore.get().getFailureCount() > 0) {
      return false;
    }

    boolean autoFlowEnabled = deviceStateProvider.get().isWorkManagerEnabled();
    autoFlowEnabled = autoFlowEnabled || deviceStateProvider.get().isJobSchedulerRolloutEnabled();

    long lastUpdate = updateStore.get().getLastChecked();
    // Math.abs measures distance either way, so a last-check time ahead of the clock also counts.
    // Example: now 1000000, last check 400000, difference 600000, below 900000, so with an auto
    // flow on this returns true.
    boolean recentUpdate =
            Math.abs(clock.get().now() - lastUpdate) < TimeUnit.MINUTES.toMillis(15);
    return recentUpdate && autoFlowEnabled;
  }

  boolean isChargingWithBatteryOk() {
    // Returns true only when the low-battery protector is enabled and the battery level is at or
    // below 0.15; checkForUpdate then skips a non-backup run.
    boolean isBatteryLow = batteryMonitor.get().getBatteryLevel() <= 0.15f;
    return deviceStateProvider.get().isLowBatteryProtectorEnabled() && isBatteryLow;
  }
}
