/*
 * Periodic task that refreshes the stored version codes of the listed first-party packages and
 * then removes installer-tracked packages that are no longer installed. Both collaborators are
 * fetched from their providers on each run.
 */
package com.facebook.oxygen.appmanager.firstparty.install;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;

public class PackageVersionPeriodicWork implements PeriodicWorkTask {

  private final Provider<PackageVersionStore> versionStore;
  private final Provider<InstallerPackageTracker> installTracker;
  private InjectionContext injectionScope;

  public static final PackageVersionPeriodicWork createInstance(InjectionContext scope, Object unused) {
    try {
      InjectorRegistry.enterScope(scope);
      return new PackageVersionPeriodicWork(scope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PackageVersionPeriodicWork(InjectionContext scope) {
    this.versionStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_VERSION_STORE, injectionScope);
    this.installTracker = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLER_PACKAGE_TRACKER, injectionScope);
    this.injectionScope = new InjectionContext(0, scope);
  }

  /**
   * Runs the version refresh before the tracker sweep. The two steps write separate preference
   * entries and neither uses the other's result.
   */
  @Override
  public void run() {
    versionStore.get().updateVersionCodes();
    installTracker.get().removeUninstalledPackages();
  }

  @Override
  public String getName() {
    return "LatestPackageVersionPeriodicWork";
  }
}
