/*
 * Decides whether a ReleaseInfo should be handed to the Phoenix service. shouldRedirect runs a
 * fixed chain of gates: the PhoenixConfig killswitch, a package match against the QE config value,
 * a preload SDK check on PhoenixConfig, the package's auto-update state, and the QE isKillswitchOn
 * flag. It returns false at the first gate that fails. Each gate outcome bumps a counter through
 * RedirectLogger, so the counters show how far each release got. When every gate passes, the
 * release is passed to PhoenixServiceContract.update2 and true is returned.
 */
package com.facebook.oxygen.appmanager.phoenix.core;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.phoenix.config.PhoenixConfig;
import com.facebook.oxygen.appmanager.phoenix.config.qe.PhoenixQeConfig;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.util.text.StringUtils;

/**
 * Logic for phoenix usage and phoenix installation experiment handling.
 */
public class PhoenixExperiment {
  private final Provider<ContentResolver> contentResolver;
  private final Provider<CountersStore> countersStore;
  private final Provider<PackageManager> packageManager;
  private final Provider<PhoenixConfig> phoenixConfig;
  private final Provider<PhoenixQeConfig> qeConfig;
  private final Provider<PhoenixServiceContract> serviceContract;
  private final Provider<ErrorLogger> errorLogger;
  private InjectionContext injectionContext;
  private final RedirectLogger redirectLogger;

  /**
   * Enters the injector scope around construction and exits it in finally, so the scope is popped
   * even if the constructor throws; the second argument is ignored.
   */
  public static final PhoenixExperiment create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new PhoenixExperiment(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PhoenixExperiment(InjectionContext injector) {
    this.contentResolver =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionContext);
    this.countersStore =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.COUNTERS_STORE, injectionContext);
    this.packageManager =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    this.phoenixConfig =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.PHOENIX_CONFIG, injectionContext);
    this.qeConfig =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.PHOENIX_QE_CONFIG, injectionContext);
    this.serviceContract =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.PHOENIX_SERVICE_CONTRACT, injectionContext);
    this.errorLogger =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
    // RedirectLogger is an inner class, so it reads this instance's countersStore and errorLogger
    // providers.
    this.redirectLogger = new RedirectLogger();
  }

  /**
   * Checks experiment conditions and redirects releaseInfo to Phoenix if needed.
   */
  public boolean shouldRedirect(ReleaseInfo releaseInfo) {
    // The start counter is bumped on every call, so comparing it with the later step counters
    // shows how many releases dropped out at each gate.
    redirectLogger.log(releaseInfo, "start");

    // The global killswitch wins over every other check, and no further step counters are bumped
    // for this release.
    if (phoenixConfig.get().isKillswitchEnabled()) {
      redirectLogger.log(releaseInfo, "killswitch/on");
      return false;
    }
    redirectLogger.log(releaseInfo, "killswitch/off");

    // check that we are trying to update the package, managed by phoenix engine
    String phoenixPackage = qeConfig.get().getSdkVersion();

    // Redirects only when the release package name equals the string returned by getSdkVersion.
    // The failure counter carries that value, e.g. package "a.b" against "c.d" bumps
    // "/phoenix/redirect/a.b/managed_package/false/c.d". A null packageName throws
    // NullPointerException here.
    if (!releaseInfo.packageName.equals(phoenixPackage)) {
      redirectLogger.log(
          releaseInfo, StringUtils.format("managed_package/false/%s", phoenixPackage));
      return false;
    }
    redirectLogger.log(releaseInfo, "managed_package/true");

    if (!phoenixConfig.get().hasFacebookPreloadSdk()) {
      redirectLogger.log(releaseInfo, "installer/non_compatible");
      return false;
    }
    redirectLogger.log(releaseInfo, "installer/compatible");

    // See isAutoUpdateEnabled for how missing, disabled, exempt and settings-driven packages are
    // resolved.
    if (!isAutoUpdateEnabled()) {
      redirectLogger.log(releaseInfo, "autoupdate/off");
      return false;
    }
    redirectLogger.log(releaseInfo, "autoupdate/on");

    // The redirect continues only when isKillswitchOn() returns true, which is counted as
    // engine/enabled.
    if (!qeConfig.get().isKillswitchOn()) {
      redirectLogger.log(releaseInfo, "engine/disabled");
      return false;
    }
    redirectLogger.log(releaseInfo, "engine/enabled");

    DebugLogger.debug(
        "PhoenixExperiment", "Redirecting releaseInfo to phoenix, package=%s", releaseInfo.packageName);
    // update2 checks the PhoenixConfig killswitch again before enqueuing the install_version job;
    // true is returned once the call comes back.
    serviceContract.get().update2(releaseInfo);
    return true;
  }

  /**
   * Resolves auto-update for the package named by getSdkVersion, cheapest check first. The
   * always-updatable package returns true with no PackageManager lookup. A missing or disabled
   * package returns false. The two settings-exempt packages return true once installed and
   * enabled. Any other package is decided by its FirstPartySettings.
   */
  @SuppressLint("CatchGeneralException")
  private boolean isAutoUpdateEnabled() {
    String phoenixPackage = qeConfig.get().getSdkVersion();
    if (phoenixPackage.equals(SdkConstants.ALWAYS_UPDATABLE_PACKAGE)) {
      return true;
    }

    final boolean isPluginPresentAndEnabled;
    try {
      // Only NameNotFoundException is caught here, so any other exception from the lookup
      // propagates out of shouldRedirect.
      isPluginPresentAndEnabled = packageManager.get()
          .getPackageInfo(phoenixPackage, 0)
          .applicationInfo
          .enabled;
    } catch (PackageManager.NameNotFoundException noPlugin) {
      return false; // If package is not present, update is definitely disabled.
    }

    if (!isPluginPresentAndEnabled) {
      return false; // if package is disabled, update is disabled as well.
    }

    // The exemption is applied only after the enabled check, so an exempt package that is disabled
    // still returns false.
    if (phoenixPackage.equals(SdkConstants.SETTINGS_EXEMPT_PACKAGE)
        || phoenixPackage.equals(SdkConstants.OTHER_SETTINGS_EXEMPT_PACKAGE)) {
      return true;
    }

    try {
      FirstPartySettings settings = FirstPartySettings.load(contentResolver.get(), phoenixPackage);
      return settings.isAutoUpdateEnabled();
    } catch (Throwable e) { // Catch these in case something goes wrong.
      errorLogger.get().logError("PHOENIX_FIRST_PARTY_SETTINGS_CRASHED", phoenixPackage, e);
      return false; // If we can not figure it out, will assume update is disabled
    }
  }

  /**
   * Bumps a counter for each step of a releaseInfo phoenix redirect.
   */
  @SuppressLint("CatchGeneralException")
  private class RedirectLogger {

    /**
     * Builds "/phoenix/redirect/<packageName>/<step>" and increments it, e.g. package "x" with
     * step "autoupdate/on" gives "/phoenix/redirect/x/autoupdate/on". Any failure is reported
     * rather than thrown, so counting never changes the redirect decision.
     */
    private void log(ReleaseInfo releaseInfo, String str) {
      try {
        countersStore
            .get()
            .incrementCounter(StringUtils.format("/phoenix/redirect/%s/%s", releaseInfo.packageName, str));
      } catch (Exception e) {
        errorLogger.get().logError("PhoenixExperiment", "Phoenix redirect counter bump failed", e);
      }
    }
  }
}
