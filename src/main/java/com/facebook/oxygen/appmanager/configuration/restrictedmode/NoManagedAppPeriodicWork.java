/*
 * Periodic task that first reconciles the stored no-managed-app timestamp with the apps currently
 * installed, then runs the revert checker. It does nothing while a feature-flag kill switch is on
 * or soft restricted mode is active. The scanner call comes before checkAndRevert, so the check
 * runs after the reset store has been brought up to date.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.SoftRestrictedModeUtils;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

/**
 * Periodic worker task which keeps {@link RestrictedModeResetStore} up to date with the presence
 * of managed apps and then runs the revert check.
 */
public class NoManagedAppPeriodicWork implements PeriodicWorkTask {

  private final Lazy<ManagedAppScanner> managedAppScanner;
  private final Lazy<RevertToRestrictedModeChecker> restrictedModeEnforcer;
  private final Lazy<FeatureFlags> killSwitchStore;
  private final Lazy<SoftRestrictedModeUtils> softRestrictedModeState;
  private InjectionContext $injectionScope;

  /**
   * Creates an instance within the given injector's context.
   */
  public static final NoManagedAppPeriodicWork newInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NoManagedAppPeriodicWork(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  NoManagedAppPeriodicWork(InjectionContext $injectionContext) {
    // The child context is built before the lookups below, so each lazy receives it.
    this.$injectionScope = new InjectionContext(0, $injectionContext);
    this.managedAppScanner = InjectorRegistry.getLazy(BindingIds.BindingKeys.MANAGED_APP_SCANNER_ID, $injectionScope);
    this.restrictedModeEnforcer =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.REVERT_CHECKER_ID, $injectionScope);
    this.killSwitchStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS_ID, $injectionScope);
    this.softRestrictedModeState =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SOFT_RESTRICTED_MODE_UTILS, $injectionScope);
  }

  @Override
  public String getName() {
    return "NoManagedAppRestrictedModePeriodicWork";
  }

  @Override
  public void run() {
    // When the kill switch flag is enabled, the task returns without scanning or reverting.
    if (killSwitchStore.get().isEnabled("appmanager_soft_restricted_mode_kill_switch")) {
      return;
    }

    // While soft restricted mode is on, both the timestamp reconciliation and the revert check are
    // skipped.
    if (softRestrictedModeState.get().isSoftRestrictedMode()) {
      // Soft restricted mode is ON.
      return;
    }

    // reconcileState either records a no-managed-app time (only if none is stored and no managed
    // app is found) or clears it (when one is found).
    managedAppScanner.get().reconcileState();
    restrictedModeEnforcer.get().checkAndRevert();
  }
}
