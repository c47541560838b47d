/*
 * Runs the soft restricted mode checks as a periodic task. Each pass first confirms the device is
 * still soft restricted; if it is not, it clears the stored detection time and stops. While soft
 * restricted, run() syncs one experiment flag and asks the server for a kill-switch gatekeeper
 * that exits restricted mode at once. It then records the first detection time, and after a
 * configurable number of days asks a second gatekeeper whether to schedule a reset into full
 * restricted mode. The detection timestamp in RestrictedModeResetStore is the state shared by
 * onLowPriorityInit, run and the expiry check. A gatekeeper call that fails counts as disabled.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RevertToRestrictedModeAnalyticsLogger.RevertToRestrictedModeEvents.EventType;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.experiments.RestrictedModeExperiments;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.GatekeeperQueryRequest;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.NoManagedAppsQeSync;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.SoftRestrictedModeUtils;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.sync.NetworkChecker;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.preloads.platform.support.http.method.ApiMethodCaller;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Periodically checks the soft restricted mode kill switch and the
 * 'appmanager_go_to_full_restricted_mode_gk' gatekeeper, and syncs the
 * no-managed-apps experiment.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class SoftRestrictedModePeriodicChecks
    implements PeriodicWorkTask {
  /**
   * Returned by getName and used as the prefix of both error keys logged below.
   */
  private static final String TAG = "SoftRestrictedModePeriodicChecks";

  /**
   * Every collaborator is obtained through InjectorRegistry.getLazy and read with get() at the
   * point of use, not held as a resolved instance.
   */
  private final Provider<RestrictedModeController> restrictedModeManager;
  private final Provider<ApiMethodCaller> apiRunner;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<NetworkExceptionManager> networkExceptionManager;
  private final Provider<GatekeeperQueryRequest> gatekeeperRequest;
  private final Provider<SoftRestrictedModeUtils> softRestrictedModeUtils;
  /**
   * Holds the soft restricted detection time; a value of 0 means no time has been recorded yet.
   */
  private final Provider<RestrictedModeResetStore> state;
  private final Provider<Clock> clock;
  private final Provider<NoManagedAppsQeSync> noManagedAppsSync;
  /**
   * Used only in syncNoManagedAppsQe, to apply the fetched experiment result.
   */
  private final Provider<NetworkChecker> flagSyncer;
  private final Provider<RevertToRestrictedModeAnalyticsLogger> analyticsLogger;
  private final Provider<RestrictedModeExperiments> experimentConfig;
  private InjectionContext injectionContext;

  /**
   * Enters the injector scope around construction and exits it in finally, so the scope is popped
   * even if the constructor throws; the second argument is ignored.
   */
  public static final SoftRestrictedModePeriodicChecks create(
      InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new SoftRestrictedModePeriodicChecks(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public SoftRestrictedModePeriodicChecks(InjectionContext injector) {
    // Must be assigned before the getLazy calls below, because each of them is given this context.
    injectionContext = new InjectionContext(0, injector);
    restrictedModeManager = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionContext);
    apiRunner = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.apiMethodCallerId, injectionContext);
    errorReporter = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    networkExceptionManager = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.NETWORK_EXCEPTION_MANAGER, injectionContext);
    gatekeeperRequest = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.GATEKEEPER_QUERY_REQUEST, injectionContext);
    softRestrictedModeUtils = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.SOFT_RESTRICTED_MODE_UTILS, injectionContext);
    state = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.RESTRICTED_MODE_RESET_STORE, injectionContext);
    clock = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.CLOCK, injectionContext);
    noManagedAppsSync = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.NO_MANAGED_APPS_QE_SYNC, injectionContext);
    flagSyncer = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.QE_FLAG_SYNCER, injectionContext);
    analyticsLogger = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.REVERT_TO_RESTRICTED_MODE_ANALYTICS_LOGGER, injectionContext);
    experimentConfig = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.RESTRICTED_MODE_EXPERIMENTS, injectionContext);
  }

  @Override
  public String getName() {
    return TAG;
  }

  /** Bound as a low-priority initializer; run() is the periodic check. */
  public void onLowPriorityInit() {
    DebugLogger.debug(TAG, "onLowPriorityInit()");
    // Outside soft restricted mode, drop any stale detection time so a later entry starts its day
    // count from scratch.
    if (!softRestrictedModeUtils.get().isSoftRestrictedMode()) {
      state.get().clearSoftRestrictedDetected();
      return;
    }
    // Starts the revert clock here as well as in run(), so the count begins at wake-up without
    // waiting for the first periodic pass.
    recordFirstCheckIfNeeded();
    analyticsLogger.get().logEvent(EventType.WOKE_UP, false);
  }

  @Override
  public void run() {
    // Same guard as onLowPriorityInit: run() does nothing else unless soft restricted mode is
    // active.
    if (!softRestrictedModeUtils.get().isSoftRestrictedMode()) {
      state.get().clearSoftRestrictedDetected();
      return;
    }

    // Runs before the gatekeeper checks; its failures are caught inside, so the rest of run()
    // always proceeds.
    syncNoManagedAppsQe();

    // If the kill switch is enabled, immediately exit restricted mode.
    if (checkGatekeeperOrKillSwitch(/* killSwitch */ true)) {
      // The kill switch takes priority: returning here skips recording the detection time and
      // skips the full restricted mode check.
      restrictedModeManager
          .get()
          .exitUnrestricted(UnrestrictedExitMode.AUTOMATIC, "soft restricted mode", "kill switch");
      return;
    }

    // Record when soft restricted mode was first detected.
    recordFirstCheckIfNeeded();

    // Once the configured number of days has passed since detection, enter
    // full-restricted mode if the go_to_full_rm gk is enabled.
    if (isRestrictionExpired() && checkGatekeeperOrKillSwitch(/* killSwitch */ false)) {
      // Reached only when the delay has expired and the full-RM gatekeeper is on. Because of the
      // && order, the gatekeeper request is not sent until the day count has passed.
      analyticsLogger.get().logEvent(EventType.FULL_RM, true);
      // Posts a reset about ten seconds out with the component disabled and user data cleared,
      // rather than acting inline.
      softRestrictedModeUtils.get().scheduleReset(/* softRestricted */ false);
    }
  }

  /**
   * Marks the time only when it is 0, so repeated calls keep the earliest detection time and never
   * push the deadline forward.
   */
  private void recordFirstCheckIfNeeded() {
    if (state.get().getSoftRestrictedDetectedTime() == 0L) {
      state.get().markSoftRestrictedDetected();
    }
  }

  /**
   * Example: with the default of 14 revert days the threshold is 14 × 86,400,000 = 1,209,600,000
   * ms. A detection at t = 1,000,000,000 ms expires once now reaches 2,209,600,000.
   */
  protected boolean isRestrictionExpired() {
    return clock.get().now() - state.get().getSoftRestrictedDetectedTime()
        >= TimeUnit.DAYS.toMillis(experimentConfig.get().getRevertDays(14));
  }

  /**
   * true selects the kill-switch gatekeeper and false selects the full restricted mode one. Any
   * Throwable yields false; network exceptions are dropped silently, and all others are reported
   * under TAG + "_GK_CHECK_FAILURE".
   */
  private boolean checkGatekeeperOrKillSwitch(boolean killSwitch) {
    try {
      return isGatekeeperEnabled(
          killSwitch
              ? "appmanager_soft_restricted_mode_kill_switch"
              : "appmanager_go_to_full_restricted_mode_gk");
    } catch (Throwable t) {
      if (!networkExceptionManager.get().isNetworkException(t)) {
        errorReporter
            .get()
            .logError(TAG + "_GK_CHECK_FAILURE", t);
      }
      return false;
    }
  }

  /**
   * Sends the gatekeeper name through ApiMethodCaller using GatekeeperQueryRequest, which builds
   * the request and parses the reply into a Boolean.
   */
  protected boolean isGatekeeperEnabled(String gatekeeperName) {
    return apiRunner.get().execute(gatekeeperRequest.get(), gatekeeperName);
  }

  /**
   * Fetches the experiment with a null parameter, then hands the result map to syncFlags, limited
   * to the single key that NoManagedAppsQeSync reports. Errors are handled as in the gatekeeper
   * check, but under the "_QE_CHECK_FAILURE" key.
   */
  private void syncNoManagedAppsQe() {
    try {
      Map result = apiRunner.get().execute(
          noManagedAppsSync.get(),
          null);
      flagSyncer.get().syncFlags(
          result,
          false,
          Collections.singleton(
              "sessionless__appmanager_revert_to_restricted_mode_no_managed_apps"));
    } catch (Throwable t) {
      if (!networkExceptionManager.get().isNetworkException(t)) {
        errorReporter
            .get()
            .logError(TAG + "_QE_CHECK_FAILURE", t);
      }
    }
  }
}
