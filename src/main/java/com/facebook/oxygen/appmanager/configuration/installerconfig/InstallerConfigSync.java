/*
 * Keeps the remote installer's configuration in step with local gatekeepers and one experiment
 * parameter. Config updates, gatekeeper changes, package changes, self-update and the periodic run
 * all lead to pushInstallerConfig; each listener differs only in how it filters its event. The
 * push reads nine gatekeepers and the target SDK enforcement parameter on every call, builds an
 * InstallerConfig and sends it through the installer client. No state is kept between pushes, so a
 * repeated trigger just resends the current values.
 */
package com.facebook.oxygen.appmanager.configuration.installerconfig;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.appmanager.installer.remote.InstallerConfig;
import com.facebook.oxygen.common.config.ConfigUpdateListener;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListener;
import com.facebook.oxygen.common.packages.selfupdate.MyPackageUpdatedListener;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;
import com.facebook.qe.api.QuickExperimentProvider;

import java.util.Set;

/**
 * Pushes the installer configuration to the installer client when the configuration or
 * gatekeepers change, the package is updated, or the periodic work runs.
 */
public class InstallerConfigSync implements
    ConfigUpdateListener,
    DeltaPackageListener,
    MyPackageUpdatedListener,
    PeriodicWorkTask,
    GatekeeperStore {

  private final Provider<FeatureFlags> gatekeepersProvider;
  private final Provider<InstallerClient> installerProvider;
  private final Provider<ErrorLogger> errorReporterProvider;
  private final Provider<QuickExperimentProvider> qeProvider;
  private InjectionContext injectionContext;

  /**
   * enterScope and exitScope bracket construction, with exitScope in finally so the scope is left
   * even if the constructor throws; the second argument is ignored.
   */
  public static final InstallerConfigSync create(InjectionContext applicationContext, Object unused) {
      try {
        InjectorRegistry.enterScope(applicationContext);
        return new InstallerConfigSync(applicationContext);
      } finally {
        InjectorRegistry.exitScope();
      }
  }

  public InstallerConfigSync(InjectionContext applicationContext) {
    // The injection context is assigned only after the providers are created.
    gatekeepersProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
    installerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLER_CLIENT, injectionContext);
    errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    qeProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, injectionContext);
    injectionContext = new InjectionContext(0, applicationContext);
  }

  @Override
  public void onConfigsUpdated(Set<String> paramKeys) {
    // Only keys named in InstallerKillSwitches.killSwitches trigger a push. For example,
    // {"other_key"} does nothing, while a set holding appmanager_installer_api_kill_switch pushes
    // once, however many switch names the set contains.
    if (InstallerKillSwitches.containsAnySwitch(paramKeys)) {
      pushInstallerConfig();
    }
  }

  @Override
  public void onGatekeepersChanged(Set<String> modifiedGks) {
    // Only this one gatekeeper name triggers a push here; a change to any other name, including
    // the installer switches read by the push, is ignored by this listener.
    if (modifiedGks.contains("sessionless__appmanager_target_sdk_enforcement_experiment")) {
      pushInstallerConfig();
    }
  }

  @Override
  public void onPackageChanged(String packageName) {
    DebugLogger.debug(TAG, "onPackageEvent(): package=%s", packageName);
    // equals is called on packageName, so it must be non-null; only a change to the app manager
    // package itself resends the config.
    if (packageName.equals(SdkConstants.APP_MANAGER_PACKAGE)) {
      pushInstallerConfig();
    }
  }

  @Override
  public void onMyPackageUpdated() {
    DebugLogger.debug(TAG, "onMyPackageUpdated()");
    // Self-update pushes unconditionally, as does the periodic run below.
    pushInstallerConfig();
  }

  @Override
  public void run() {
    pushInstallerConfig();
  }

  private void pushInstallerConfig() {
    // Nothing to push when the installer client does not support this feature.
    if (!installerProvider.get().isFeatureSupported(3)) {
      return;
    }

    // Every gatekeeper is read again on each push, so the config sent reflects values at call
    // time. A name read here that is missing from InstallerKillSwitches.killSwitches would not
    // trigger a push through onConfigsUpdated.
    boolean oculusKillSwitch = gatekeepersProvider
        .get().isEnabled("appmanager_installer_oculus_killswitch");
    boolean crashReportKS = gatekeepersProvider
        .get().isEnabled("appmanager_installer_crash_reports_switch");
    boolean appDetailsKS = gatekeepersProvider
        .get().isEnabled("appmanager_installer_redirect_app_details_switch");
    boolean apiKS = gatekeepersProvider
        .get().isEnabled("appmanager_installer_api_kill_switch");
    // Passes false as the default value for the target SDK enforcement parameter.
    boolean enforceMinTargetSdk = qeProvider
        .get()
        .getBoolean(
            0,
            QeParamIds.qeParamId,
            /*default*/ false);
    boolean manifestLiteKS = gatekeepersProvider
        .get().isEnabled("appmanager_installer_manifest_lite_switch");
    boolean oculusEnforceGearVR = gatekeepersProvider
        .get().isEnabled("appmanager_installer_oculus_enforce_vr_enabled_gk");
    boolean oculusVrSigVerifier = gatekeepersProvider
        .get().isEnabled("appmanager_installer_vr_sig_verifier_killswitch");
    boolean zipCompatKS = gatekeepersProvider.get().isEnabled(
        "appmanager_installer_zip_compat_killswitch");
    boolean oculusStoreEsigCheck = gatekeepersProvider.get().isEnabled(
        "appmanager_installer_oculus_store_esig_check_killswitch");

    InstallerConfig config =
        InstallerConfig.ConfigBuilder.newBuilder()
            .withOculusKillSwitch(oculusKillSwitch)
            .withCrashReportSwitch(crashReportKS)
            .withAppDetailsSwitch(appDetailsKS)
            .withApiKillSwitch(apiKS)
            .withEnforceMinTargetSdk(enforceMinTargetSdk)
            .withAllowManifestLite(manifestLiteKS)
            .withOculusEnforceGearVr(oculusEnforceGearVR)
            .withOculusVrSigVerifier(oculusVrSigVerifier)
            .withZipCompat(zipCompatKS)
            .withOculusStoreEsig(oculusStoreEsigCheck)
            .build();

    // Any Throwable from the remote call is reported as a soft error and swallowed, so a failed
    // push never reaches the listener or periodic task that triggered it; the next trigger sends
    // fresh values.
    try {
      installerProvider.get().setInstallerConfig(config);
    } catch (Throwable throwable) {
      errorReporterProvider.get()
          .logError("SOFT_ERROR_INSTALLER_CONFIG_SYNC_FAILED", throwable);
    }
  }

  @Override
  public String getName() {
    // The same TAG also prefixes the debug logs above.
    return TAG;
  }

  private static final String TAG = "InstallerConfigSync";
}
