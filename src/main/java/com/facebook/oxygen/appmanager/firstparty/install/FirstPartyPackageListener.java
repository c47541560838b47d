/*
 * Reacts to package install, update, removal and change callbacks, ignoring any package that is
 * neither in FirstPartyPackages.firstPartyPackages nor named with the "com.oculus" prefix. For a
 * first-party package it logs a sampled analytics event and then overwrites the version kept in
 * PackageVersionStore. Installs and removals are also passed on to InstallerPackageTracker.
 * Logging comes before recording so that the event can still read the previously stored version as
 * previous_version_code. Each collaborator is fetched from its provider at the moment it is used.
 */
package com.facebook.oxygen.appmanager.firstparty.install;

import android.content.pm.PackageManager;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.common.packages.event.fused.FusedPackageListener;

/**
 * This class listens for first party package changes and sends the analytic events.
 */
public class FirstPartyPackageListener implements FusedPackageListener {

  private final Provider<AnalyticsLogger> analytics;
  private final Provider<PackageManager> packageManager;
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<PackageVersionStore> versionStore;
  private final Provider<InstallerPackageTracker> installTracker;
  private InjectionContext injectionScope;

  /**
   * Enters the injection scope around construction so the providers are resolved inside it; the
   * finally block exits the scope even if the constructor throws.
   */
  public static final FirstPartyPackageListener createInstance(InjectionContext scope, Object unused) {
    try {
      InjectorRegistry.enterScope(scope);
      return new FirstPartyPackageListener(scope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public FirstPartyPackageListener(InjectionContext scope) {
    this.injectionScope = new InjectionContext(0, scope);
    this.analytics = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionScope);
    this.packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionScope);
    this.packageEnumerator = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injectionScope);
    this.versionStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_VERSION_STORE, injectionScope);
    this.installTracker = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLER_PACKAGE_TRACKER, injectionScope);
  }

  /**
   * On install, the event is logged with is_update false before recordVersion replaces the stored
   * version. Only then is the tracker told; it checks the installer and may add the package to its
   * tracked set.
   */
  @Override
  public void onPackageInstalled2(String packageName) {
    if (!isFirstParty(packageName)) {
      return;
    }

    DebugLogger.debug("FirstPartyPackageListener", "onPackageInstalled(): package=%s", packageName);
    logPackageChange(packageName, false /* isUpdate */);
    recordVersion(packageName);
    installTracker.get().onPackageInstalled(packageName);
  }

  @Override
  public void onPackageUpdated2(String packageName) {
    if (!isFirstParty(packageName)) {
      return;
    }

    DebugLogger.debug("FirstPartyPackageListener", "onPackageUpdated(): package=%s", packageName);
    // Logs the same event as an install but with is_update true. For example, a stored 100 and a
    // new version 120 give version_code 120 and previous_version_code 100, after which the store
    // holds 120.
    logPackageChange(packageName, true /* isUpdate */);
    recordVersion(packageName);
  }

  @Override
  public void onPackageDeleted2(String packageName) {
    if (!isFirstParty(packageName)) {
      return;
    }

    DebugLogger.debug("FirstPartyPackageListener", "onPackageDeleted(): package=%s", packageName);
    // If the package manager no longer finds the package, getVersionCode returns -1, so
    // recordVersion stores the same value as UNKNOWN_VERSION. A later reinstall then reports no
    // previous version.
    logPackageDeleted(packageName);
    recordVersion(packageName);
    installTracker.get().onPackageRemoved(packageName);
  }

  @Override
  public void onPackageChanged2(String packageName) {
    // Changes only produce a debug line; no event is logged and the stored version is left as it
    // is.
    if (!isFirstParty(packageName)) {
      return;
    }

    DebugLogger.debug("FirstPartyPackageListener", "onPackageChanged(): package=%s", packageName);
  }

  /**
   * A package counts as first party if it is in the fixed list or its name starts with the
   * "com.oculus" characters; the second test is a plain string prefix match.
   */
  private static boolean isFirstParty(String packageName) {
    if (FirstPartyPackages.firstPartyPackages.contains(packageName)) {
      return true;
    }

    // Set all packages with 'com.oculus' prefix to first party
    if (packageName.startsWith("com.oculus")) {
      return true;
    }

    return false;
  }

  /**
   * Both steps are needed: setVersionCode only edits the in-memory map, and saveVersions persists
   * the whole map.
   */
  private void recordVersion(String packageName) {
    versionStore.get().setVersionCode(packageName, getVersionCode(packageName));
    versionStore.get().saveVersions();
  }

  private void logPackageDeleted(String packageName) {
    // Parameters are gathered only when the event is sampled. The uninstall event carries the
    // package name and, if one is stored, the last known version.
    final EventBuilder logger = analytics.get().log(AppManagerEvents.FirstPartyEvents.appUninstalledEvent);
    if (logger.isSampled()) {
      logger.addParam("package_name", packageName);
      addPreviousVersion(logger, packageName);
      logger.log();
    }
  }

  private void logPackageChange(String packageName, boolean isUpdate) {
    final EventBuilder logger = analytics.get().log(AppManagerEvents.FirstPartyEvents.appInstalledEvent);
    if (logger.isSampled()) {
      logger.addParam("package_name", packageName);
      // version_code is read live from the package manager and is -1 if the package is not found.
      logger.addParam("version_code", Integer.valueOf(getVersionCode(packageName)));
      logger.addParam("installer_name", packageEnumerator.get().getInstallerPackageName2(packageName));
      logger.addParam("is_update", Boolean.valueOf(isUpdate));
      addPreviousVersion(logger, packageName);
      logger.log();
    }
  }

  private void addPreviousVersion(EventBuilder logger, String packageName) {
    // Reads the stored value, so callers must use this before recordVersion overwrites it. An
    // unknown entry leaves the parameter out instead of sending -1.
    if (versionStore.get().getVersionCode(packageName) == PackageVersionMap.UNKNOWN_VERSION) {
      return;
    }

    logger.addParam("previous_version_code", Integer.valueOf(versionStore.get().getVersionCode(packageName)));
  }

  /**
   * Queries PackageManager with no flags and turns a missing package into -1 instead of an
   * exception.
   */
  private int getVersionCode(String packageName) {
    try {
      return packageManager.get().getPackageInfo(packageName, 0).versionCode;
    } catch (PackageManager.NameNotFoundException ex) {
      return -1;
    }
  }
}
