/*
 * Cleans up soft restricted mode once the device is no longer restricted, reached by two paths. As
 * a RestrictedModeChangeListener it reacts to a MODE_DISABLED event; as a periodic task it polls
 * the controller's isRestricted(). Both paths call leaveRestrictedMode, which always clears the
 * stored detection time. Only if soft restricted mode is still active does it also disable the
 * soft restricted component and log LEAVE_RM.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RevertToRestrictedModeAnalyticsLogger.RevertToRestrictedModeEvents.EventType;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.SoftRestrictedModeUtils;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;

/**
 * Ensures that the soft-restricted mode state is synced properly with other
 * restricted mode components.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class SoftRestrictedModeSync
    implements RestrictedModeChangeListener, PeriodicWorkTask {

  private final Provider<RestrictedModeController> restrictedModeManager;
  private final Provider<SoftRestrictedModeUtils> softRestrictedModeUtils;
  private final Provider<RestrictedModeResetStore> state;
  private final Provider<RevertToRestrictedModeAnalyticsLogger> analyticsLogger;
  private InjectionContext injectionContext;

  /**
   * Same scope pattern as the other create factories: enter the scope, construct, then exit in
   * finally; the second argument is unused.
   */
  public static final SoftRestrictedModeSync create(
      InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new SoftRestrictedModeSync(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public SoftRestrictedModeSync(InjectionContext injector) {
    restrictedModeManager = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionContext);
    softRestrictedModeUtils = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.SOFT_RESTRICTED_MODE_UTILS, injectionContext);
    state = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.RESTRICTED_MODE_RESET_STORE, injectionContext);
    analyticsLogger = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.REVERT_TO_RESTRICTED_MODE_ANALYTICS_LOGGER, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void onRestrictedModeChanged(
      RestrictedModeController controller,
      RestrictedModeChangeType type) {
    // Only MODE_DISABLED triggers cleanup; every other change type is ignored.
    if (type == RestrictedModeChangeType.MODE_DISABLED) {
      leaveRestrictedMode();
    }
  }

  @Override
  public String getName() {
    return "SoftRestrictedModeSync";
  }

  @Override
  public void run() {
    // Polling path: it acts whenever the controller reports that the device is not restricted,
    // whether or not a change event was delivered.
    if (!restrictedModeManager.get().isRestricted()) {
      leaveRestrictedMode();
    }
  }

  private void leaveRestrictedMode() {
    // The detection time is cleared even when soft mode is off, so a stale timestamp cannot
    // shorten a later revert countdown.
    if (!softRestrictedModeUtils.get().isSoftRestrictedMode()) {
      state.get().clearSoftRestrictedDetected();
      return;
    }

    // Disables the component at once with DONT_KILL_APP; unlike scheduleReset, this path has no
    // delay and clears no user data.
    softRestrictedModeUtils.get().setComponentEnabled(/* enabled */ false);
    state.get().clearSoftRestrictedDetected();
    analyticsLogger.get().logEvent(EventType.LEAVE_RM, false);
  }
}
