/*
 * Reacts once family-of-apps packages have been missing long enough, by logging and possibly
 * scheduling a soft restricted-mode reset. checkAndRevert measures the time since the store's
 * no-family detection time and compares it with two limits from RestrictedModeExperiments. When a
 * limit is reached, it logs the threshold event with the installed first-party packages and may
 * call scheduleReset on SoftRestrictedModeUtils. Any restricted-mode change clears the detection
 * time, and checkAndRevert then does nothing until that time is marked again.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.experiments.RestrictedModeExperiments;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.SoftRestrictedModeUtils;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.appmanager.installer.ProcessImportanceResolver;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Use this class to check if restricted mode should be reverted.
 */
public class RevertToRestrictedModeChecker implements RestrictedModeChangeListener {
  private final Provider<RestrictedModeResetStore> resetStore;
  private final Provider<Clock> clock;
  private final Provider<ProcessImportanceResolver> firstPartyInstaller;
  private final Provider<Context> context;
  private final Provider<RestrictedModeChangeLogger> restrictedModeEnforcer;
  private final Provider<PackageManager> packageManager;
  private final Provider<FeatureFlags> killSwitchFlags;
  private final Provider<SoftRestrictedModeUtils> softRestrictedModeManager;
  private final Provider<RevertToRestrictedModeAnalyticsLogger> analyticsLogger;
  private final Provider<RestrictedModeExperiments> restrictedModeConfig;
  private InjectionContext injectionContext;

  public static final RevertToRestrictedModeChecker getInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new RevertToRestrictedModeChecker(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  RevertToRestrictedModeChecker(InjectionContext injector) {
    this.resetStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_RESET_STORE, injectionContext);
    this.clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK, injectionContext);
    this.firstPartyInstaller =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PROCESS_IMPORTANCE_RESOLVER, injectionContext);
    this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionContext);
    this.restrictedModeEnforcer =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CHANGE_LOGGER, injectionContext);
    this.packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    this.killSwitchFlags = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
    this.softRestrictedModeManager =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SOFT_RESTRICTED_MODE_UTILS, injectionContext);
    this.analyticsLogger = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.REVERT_TO_RESTRICTED_MODE_ANALYTICS_LOGGER, injectionContext);
    this.restrictedModeConfig =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_EXPERIMENTS, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  void checkAndRevert() {
    long noFamilyDetectedTime = resetStore.get().getNoFamilyDetectedTime();
    if (noFamilyDetectedTime == 0) {
      return; // absence of the family of apps was never detected
    }
    long elapsedSince = clock.get().now() - noFamilyDetectedTime;
    // Both limits are taken as whole days and converted to milliseconds; the 24L makes the product
    // a long. Example: a limit of 2 gives 2 × 86,400,000 = 172,800,000 ms.
    boolean thresholdExceeded =
        elapsedSince >= restrictedModeConfig.get().getRetryLimit(17) * 24L * 60 * 60 * 1000;
    boolean maxCountExceeded =
        elapsedSince >= restrictedModeConfig.get().getMaxCount(14) * 24L * 60 * 60 * 1000;
    // Higher importance numbers mean less important, so anything above IMPORTANCE_VISIBLE means
    // the app is neither in the foreground nor visible.
    boolean inBackground = firstPartyInstaller.get().getImportance(context.get().getPackageName())
        > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    // The first limit fires regardless of app state, while the second fires only in the
    // background. Example: with limits of 3 and 2 days and 2.5 days elapsed, only the second is
    // exceeded, so the revert happens only if the app is not visible.
    if (thresholdExceeded || (maxCountExceeded && inBackground)) {
      revertToRestrictedMode(elapsedSince);

      // The soft reset is scheduled only when the experiment is enabled and the soft kill switch
      // is off. This string equals SOFT_RESTRICTED_MODE_KILL_SWITCH_GK in
      // RestrictedModeFlagsProvider.
      if (restrictedModeConfig.get().isEnabled() && !killSwitchFlags.get().isEnabled(
          "appmanager_soft_restricted_mode_kill_switch")) {
        analyticsLogger.get().logEvent(
            RevertToRestrictedModeAnalyticsLogger.RevertToRestrictedModeEvents.EventType.REVERTED,
            true);
        softRestrictedModeManager.get().scheduleReset(true);
      }
    }
  }

  /**
   * Looks up each known first-party package name and keeps the PackageInfo of every one that is
   * installed; names that raise NameNotFoundException are dropped. The result is an immutable copy
   * and may be empty.
   */
  protected ImmutableList<PackageInfo> getFirstPartyPackages() {
    List<PackageInfo> firstPartyPackages = new ArrayList<>();
    // Each element is cast to String, so the collection must hold only package names.
    Iterator<?> iterator = FirstPartyPackages.firstPartyPackages.iterator();
    while (iterator.hasNext()) {
      String packageName = (String) iterator.next();
      try {
        PackageInfo packageInfo = packageManager.get().getPackageInfo(packageName, 0);
        if (packageInfo.versionCode != 1) { // Skip packages with version code 1
          firstPartyPackages.add(packageInfo);
        }
      } catch (PackageManager.NameNotFoundException ignored) {
        // Package is not installed
      }
    }
    return ImmutableList.copyOf(firstPartyPackages);
  }

  /**
   * Runs for every change type, whether restricted mode was entered or left.
   */
  @Override
  public void onRestrictedModeChanged(RestrictedModeController controller,
      RestrictedModeChangeType changeType) {
    // On any restricted mode change clear the time since no family of apps have been installed
    resetStore.get().clearNoFamilyDetectedTime();
  }

  /**
   * Logs the THRESHOLD event, then passes the installed first-party packages and the elapsed
   * milliseconds to the change logger. The mode itself is not changed here.
   */
  private void revertToRestrictedMode(long elapsedSinceNoFamilyDetectedTime) {

    analyticsLogger.get().logEvent(
        RevertToRestrictedModeAnalyticsLogger.RevertToRestrictedModeEvents.EventType.THRESHOLD,
        false);

    restrictedModeEnforcer.get().logNoManagedApps(
        getFirstPartyPackages(), elapsedSinceNoFamilyDetectedTime);
  }
}
