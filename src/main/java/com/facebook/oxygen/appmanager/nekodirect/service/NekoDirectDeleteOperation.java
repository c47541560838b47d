/*
 * Requests removal of an installed package through the update service client. The request is
 * logged first. A fresh neko direct marker is built and passed with the delete, so the resulting
 * update can later be recognized by the marker checks. Three checks must pass before the request
 * is sent: the package must be installed, its installer must be in TRUSTED_INSTALLERS, and it must
 * not be one of three SDK system packages. Each failed check throws IllegalStateException. On
 * success the delete future is awaited and its UpdateInfo returned.
 */
package com.facebook.oxygen.appmanager.nekodirect.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectLogger;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectMarker;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.ExecutionException;

public class NekoDirectDeleteOperation {
  /**
   * The set holds a single installer package name.
   */
  private static final ImmutableSet<String> TRUSTED_INSTALLERS =
      ImmutableSet.of(SdkConstants.INSTALLER_PACKAGE);

  private final Provider<NekoDirectLogger> store;
  private final Provider<NekoDirectMarker> policy;
  private final Provider<PackageManager> packageManager;
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<UpdateServiceClient> updateManager;
  private InjectionContext injectionContext;

  public static final NekoDirectDeleteOperation create(InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NekoDirectDeleteOperation(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public NekoDirectDeleteOperation(InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.store =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_LOGGER, injectionContext);
    this.policy =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_MARKER, injectionContext);
    this.packageManager =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    this.packageEnumerator =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injectionContext);
    this.updateManager =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER2, injectionContext);
  }

  /**
   * Requests deletion of the specified package name.
   *
   * <p>Delete the package with the package name or fails if the package does not
   * exist, is not installed by a trusted installer, or is a protected system package.
   */
  public UpdateInfo delete(String packageName) throws InterruptedException, ExecutionException {
    // Null is rejected before anything is logged.
    Preconditions.checkNotNull(packageName, "packageName is null");
    // Logging happens before any check, so rejected requests are recorded too.
    store.get().logStopTracking(packageName);

    // Generate the marker
    Extras marker =
        policy.get().createMarkerBuilder().build();

    // Check that the package exists on device
    PackageInfo packageInfo;
    try {
      // Flags 0 requests only basic package info; the lookup only proves the package is installed.
      packageInfo = packageManager.get().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException ex) {
      // NameNotFoundException is rethrown as IllegalStateException, keeping the original as the
      // cause.
      throw new IllegalStateException("Not installed: " + packageName, ex);
    }

    // Prevent deletion if the app wasn't installed by a trusted installer.
    String installerName = packageEnumerator.get().getInstallerPackageName2(packageInfo.packageName);
    // A null or unlisted installer name fails contains, so the package is refused.
    if (!TRUSTED_INSTALLERS.contains(installerName)) {
      throw new IllegalStateException(
          "Requested delete on an app that wasn't installed by trusted installer: " + packageName);
    }

    // Prevent deletion of critical system packages (just in case)
    if (packageName.equals(SdkConstants.APP_MANAGER_PACKAGE) ||
        packageName.equals(SdkConstants.INSTALLER_PACKAGE) ||
        packageName.equals(SdkConstants.SERVICES_PACKAGE)) {
      // The installer check runs first, so a listed system package can still reach this check.
      throw new IllegalStateException(
          "Delete request is not allowed for the following systen app: " + packageName);
    }

    // Blocks until the delete future completes; failures surface as ExecutionException.
    return updateManager.get().deletePackage(packageName, marker).get();
  }
}
