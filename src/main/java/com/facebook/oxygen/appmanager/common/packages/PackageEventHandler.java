package com.facebook.oxygen.appmanager.common.packages;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;

/**
 * Hands the package events seen by {@link PackageReceiver} to the update engine: a self-update
 * as "my_package_updated", any other event as "package_event" for that package.
 */
public class PackageEventHandler {
  private final UpdateServiceClient updateManager;

  public static PackageEventHandler getInstance(InjectionContext injector) {
    return new PackageEventHandler(UpdateServiceClient.getInstance(injector, null));
  }

  PackageEventHandler(UpdateServiceClient updateManager) {
    this.updateManager = updateManager;
  }

  public void onSelfUpdate() {
    updateManager.sendMyPackageUpdated();
  }

  public void onPackageInstalled(String packageName) {
    updateManager.sendPackageEvent(packageName);
  }

  public void onPackageUpdated(String packageName) {
    updateManager.sendPackageEvent(packageName);
  }

  public void onPackageRemoved(String packageName) {
    updateManager.sendPackageEvent(packageName);
  }
}
