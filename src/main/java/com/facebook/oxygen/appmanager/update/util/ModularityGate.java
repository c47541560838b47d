package com.facebook.oxygen.appmanager.update.util;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.compat.privateapi.PackageStatusProvider;
import com.facebook.oxygen.common.hiddenapi.HiddenApiChecker;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

/** Convenience to check whether or not modularity is enabled. */
public class ModularityGate {
  /**
   * Creates a ModularityGate instance within the scope of the given injector.
   */
  public static final ModularityGate create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new ModularityGate(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  private final Provider<FeatureFlags> flags;
  private final Provider<PackageStatusProvider> installState;
  private InjectionContext injectionContext;

  public ModularityGate(InjectionContext injectionContext) {
    this.flags = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.FEATURE_FLAGS, this.injectionContext);
    this.installState = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.PACKAGE_STATUS_PROVIDER, this.injectionContext);
    this.injectionContext = new InjectionContext(0, injectionContext);
  }

  /**
   * Returns whether or not modularity is enabled: the modularity flag must be on, and either the
   * non-apklite flag is on or the install state is eligible.
   */
  public boolean isModularityEnabled() {
    // The modularity flag is checked first. When it is off, neither the second flag nor the
    // install state is read.
    return flags.get().isEnabled("appmanager_update_modularity") &&
        (flags.get().isEnabled("appmanager_update_allow_non_apklite_modularity") ||
         hasEligibleInstallState());
  }

  private boolean hasEligibleInstallState() {
    // Both statuses are fetched on every call; nothing is cached.
    HiddenApiChecker.PolicyResult selfStatus = installState.get().getSelfStatus();
    HiddenApiChecker.PolicyResult installerStatus = installState.get().getInstallerStatus();
    // With no installer status, the self status alone decides. Otherwise both must be allowed.
    if (installerStatus == null) {
      return selfStatus.allowed;
    }
    return selfStatus.allowed && installerStatus.allowed;
  }
}
