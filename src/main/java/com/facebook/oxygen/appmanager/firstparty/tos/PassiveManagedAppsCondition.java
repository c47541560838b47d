/*
 * Scans installed packages whose signature hash passes the first-party checker. On the first such
 * package that has either of two TOS flag components explicitly enabled, it records a passive
 * first-party acceptance for that package with the TOS manager. run only scans when the manager's
 * isUnrestricted check returns true, and the scan stops after the first recorded acceptance.
 * Package listing, signature lookup and component state queries all go through injected providers
 * resolved against a child injection context.
 */
package com.facebook.oxygen.appmanager.firstparty.tos;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.signature.FirstPartyPackageChecker;
import com.facebook.oxygen.common.packageguard.GuardedPackageManager;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.TosAcceptedFlag;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;

import java.util.List;

/**
 * A periodic work task which records a passive TOS acceptance when an installed first-party
 * package has a TOS acceptance flag component enabled.
 */
public class PassiveManagedAppsCondition implements PeriodicWorkTask {
  private final Provider<FirstPartyPackageChecker> packageFilter;
  /**
   * Unlike the three providers below, this one is looked up by binding key alone, without
   * providerContext.
   */
  private final Provider<TosManager> tosManager = InjectorRegistry.getLazy(BindingKeys.TOS_MANAGER);
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<PackageManager> packageManager;
  private InjectionContext providerContext;

  /**
   * Builds an instance with the given injector's scope entered, and the finally block exits that
   * scope even if the constructor throws; the key argument is not used.
   */
  public static final PassiveManagedAppsCondition create(InjectionContext injector, Object key) {
    try {
      InjectorRegistry.enterScope(injector);
      return new PassiveManagedAppsCondition(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PassiveManagedAppsCondition(InjectionContext injector) {
    // Child context that the three providers below are resolved against, so it has to be assigned
    // before those getProvider calls read it.
    this.providerContext = new InjectionContext(0, injector);
    this.packageFilter =
        InjectorRegistry.getProvider(BindingKeys.FIRST_PARTY_PACKAGE_CHECKER, providerContext);
    this.packageEnumerator =
        InjectorRegistry.getProvider(BindingKeys.PACKAGE_ENUMERATOR, providerContext);
    this.packageManager =
        InjectorRegistry.getProvider(BindingKeys.PACKAGE_MANAGER, providerContext);
  }

  @Override
  public void run() {
    // Returns without scanning whenever isUnrestricted reports false, so nothing is recorded in
    // that state.
    if (!tosManager.get().isUnrestricted()) {
      return;
    }

    checkPassiveManagedApps();
  }

  /**
   * Go through all packages, and record the TOS acceptance if any managed package has one of the
   * TOS acceptance components enabled.
   */
  private void checkPassiveManagedApps() {
    // Package manager guard suppression stays in effect for the whole scan, and try-with-resources
    // closes the scope even if a lookup throws.
    try (GuardedPackageManager.SuppressionScope ignored = GuardedPackageManager.suppress()) {
      // Flags 0 asks for no extra package details; only packageName is read below.
      List<PackageInfo> packages = packageManager.get().getInstalledPackages(0);
      for (PackageInfo pkg : packages) {
        if (!isManagedPackage(pkg.packageName)) {
          continue;
        }
        // First of the two flag components checked in each package, named by a fixed class name
        // string inside that package.
        ComponentName managedAppsControllerComponent = new ComponentName(
            pkg.packageName,
            "com.facebook.oxygen.preloads.integration.tosacceptance"
            + ".TosAcceptedFlagComponent");
        int managedAppsControllerComponentState = packageManager.get()
            .getComponentEnabledSetting(managedAppsControllerComponent);

        // Second flag component, named after the TosAcceptedFlag class inside the same package.
        ComponentName tosAcceptedFlagComponent = new ComponentName(
            pkg.packageName,
            TosAcceptedFlag.class.getName());
        int tosAcceptedFlagComponentState = packageManager.get()
            .getComponentEnabledSetting(tosAcceptedFlagComponent);

        // Only an explicitly enabled state counts; COMPONENT_ENABLED_STATE_DEFAULT, which the
        // platform reports when no setting was stored, does not lead to an acceptance.
        if (managedAppsControllerComponentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            || tosAcceptedFlagComponentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
          tosManager.get().recordAcceptance(TosSubsystem.FIRSTPARTY_PASSIVE, pkg.packageName);
          // Stops at the first match, so one run records at most one acceptance even when several
          // packages qualify.
          return;
        }
      }
    }
  }

  /** Validates the package by checking whether the signature belongs to a FB app. */
  private boolean isManagedPackage(String packageName) {
    // The package's signature hash is looked up by name and then judged by the first-party
    // checker, whose answer is returned as is.
    String signatureHash = packageEnumerator.get().getSignatureHash(packageName);
    return packageFilter.get().isFirstPartySignature(signatureHash);
  }

  @Override
  public String getName() {
    return "PassiveManagedAppsCondition";
  }
}
