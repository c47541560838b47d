/*
 * Runs as a low-priority initializer that, when a gatekeeper allows it, asks the installer client
 * to set the preloads installer as the package installer for system apps. Dependencies are lazy
 * providers resolved from a child injection context, so nothing is fetched until run executes. The
 * flag is checked first and the installed preload SDK is inspected second. Only if both pass is
 * the remote call made, and its failures go to the error logger instead of propagating.
 */
package com.facebook.oxygen.appmanager.app.installer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.oxygen.sdk.status.InstallerInfo;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

/**
 * Sets the preloads installer package when the gatekeeper is on and the installer is eligible.
 */
public class InstallerPackageHandler implements LowPriorityInitializer {

  private final Provider<Context> contextProvider;
  private final Provider<InstallerClient> installerProvider;
  private final Provider<ErrorLogger> errorReporterProvider;
  private final Provider<FeatureFlags> gatekeepersProvider;
  private final Provider<PackageManager> packageManagerProvider;
  private InjectionContext injectionContext;

  /**
   * Factory for the injector: it enters the given scope while constructing and always exits it,
   * even if the constructor throws.
   */
  public static final InstallerPackageHandler createInstance(
      InjectionContext ictx, Object key_do_not_use) {
    try {
      InjectorRegistry.enterScope(ictx);
      return new InstallerPackageHandler(ictx);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public InstallerPackageHandler(InjectionContext ictx) {
    injectionContext = new InjectionContext(0, ictx);
    contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionContext);
    installerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLER_CLIENT_PROVIDER_ID, injectionContext);
    errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    gatekeepersProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS_PROVIDER_ID, injectionContext);
    packageManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
  }

  @Override
  public void run() {
    setInstallerPackage();
  }

  @SuppressLint("CatchGeneralException")
  private void setInstallerPackage() {
    // When the flag is off nothing is done, and SDK status is never collected.
    if (!gatekeepersProvider.get().isEnabled("appmanager_set_preloads_installer_package_gk")) {
      return;
    }
    if (!isInstallerEligible()) {
      return;
    }
    // Any Throwable from the remote call is caught, so a failure cannot escape the initializer; it
    // is logged under a fixed key.
    try {
      installerProvider.get().setPreloadsSystemAppsPackageInstaller();
    } catch (Throwable ex) {
      errorReporterProvider
          .get()
          .logError("AppManagerSetInstallerHandler_INSTALLER_PROVIDER_FAILURE", ex);
    }
  }

  /**
   * Eligible only when the preload SDK has the expected program type, is installed and enabled,
   * and reports an installer that can install and is at version 10 or above. A null installer info
   * short-circuits to false before canInstall is called.
   */
  private boolean isInstallerEligible() {
    PreloadSdkInfo sdk = new SdkStatusCollector(contextProvider.get(), packageManagerProvider.get()).getPreloadSdk();
    InstallerInfo installer = sdk.installerInfo;
    return PreloadSdkInfo.SdkType.FACEBOOK_PRELOAD_PROGRAM.equals(sdk.sdkType)
        && sdk.isInstalled
        && sdk.isEnabled
        && installer != null
        && installer.canInstall()
        && installer.isAtLeastVersion(10);
  }
}
