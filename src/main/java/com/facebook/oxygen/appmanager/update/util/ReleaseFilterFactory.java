package com.facebook.oxygen.appmanager.update.util;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.common.build.DebugFlags;
import com.google.common.base.Preconditions;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.thirdparty.verification.ThirdPartyFilter;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;

import java.util.List;

/** Factory to construct sets of release filters. */
public class ReleaseFilterFactory {
  /**
   * Creates a ReleaseFilterFactory instance within the scope of the given injector.
   */
  public static final ReleaseFilterFactory create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new ReleaseFilterFactory(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  private final Provider<PackageManager> packageManager;
  private final Provider<ContentResolver> contentResolver;
  private final Provider<FirstPartyAppStore> firstPartyPackages;
  private final Provider<ThirdPartyFilter> thirdPartyPackages;
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<FeatureFlags> featureFlags;
  private final Provider<ModularityGate> modularityGate;
  private final Provider<PreloadedAppManager> previewAppsFilter;
  private InjectionContext injectionContext;

   public ReleaseFilterFactory(InjectionContext injectionContext) {
    this.packageManager = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.PACKAGE_MANAGER, this.injectionContext);
    this.contentResolver = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.CONTENT_RESOLVER, this.injectionContext);
    this.firstPartyPackages = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.FIRST_PARTY_CHECKER_ID, this.injectionContext);
    this.thirdPartyPackages = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.THIRD_PARTY_FILTER_ID, this.injectionContext);
    this.packageEnumerator = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this.injectionContext);
    this.featureFlags = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.FEATURE_FLAGS, this.injectionContext);
    this.modularityGate = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.MODULARITY_GATE_ID, this.injectionContext);
    this.previewAppsFilter = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.PRELOADED_APP_MANAGER, this.injectionContext);
    this.injectionContext = new InjectionContext(0, injectionContext);
  }

  /**
   * Converts all the specified packages to full-fledged release filters.
   *
   * @param packages Packages to convert to full-fledged filters.
   * @param inverted Whether settings values are looked up for packages that have a signature.
   * @return a list of full filters based on the packages provided.
   */
  ImmutableList<ReleaseFilter> toReleaseFilters(
      List<PackageInfo> packages, boolean inverted) {

    final ImmutableList.Builder<ReleaseFilter> filters =
        ImmutableList.builder();

    for (PackageInfo packageInfo : packages) {
      // The signature hash is looked up for every package, whether or not a settings value is
      // loaded.
      String signature = packageEnumerator.get().getSignatureHash(packageInfo.packageName);
      String settingsValue = null;
      // Settings values are loaded only for inverted (first-party) lists and only when the package
      // has a signature. Third-party filters always carry a null settings value.
      if (inverted && signature != null) {
        settingsValue = getSettingsValue(packageInfo.packageName);
      }
      // This is 0 whenever the factory version code flag is off.
      int factoryVersionCode = getFactoryVersionCode(packageInfo.packageName);
      // Add the filter to the list of filters.
      filters.add(ReleaseFilter.create(
          packageInfo.packageName,
          getSplitFilters(packageInfo),
          signature,
          settingsValue,
          packageInfo.applicationInfo.targetSdkVersion,
          packageInfo.versionCode,
          packageEnumerator.get().isPreinstalled(packageInfo),
          isUpdatableSystemApp(packageInfo),
          factoryVersionCode));
    }
    return filters.build();
  }

  private ImmutableList<ReleaseFilter.Condition> getSplitFilters(PackageInfo packageInfo) {
    final ImmutableList.Builder<ReleaseFilter.Condition> splitConditions =
      ImmutableList.builder();
    // With modularity disabled, the filter carries an empty split list rather than null.
    if (!modularityGate.get().isModularityEnabled()) {
      return splitConditions.build();
    }
    return getSplitFilters(packageInfo, splitConditions);
  }

  /**
   * Converts splits in {@code packageInfo} into a list of split conditions.
   *
   * @param packageInfo {@link PackageInfo} to extract split filters from.
   * @param splitConditions builder into which split conditions will be added.
   * @return The list of {@link ReleaseFilter.Condition} objects representing the splits in
   *   {@code packageInfo}.
   */
  private ImmutableList<ReleaseFilter.Condition> getSplitFilters(PackageInfo packageInfo, ImmutableList.Builder<ReleaseFilter.Condition> splitConditions) {
    // A package without splits has null splitNames and gets an empty list.
    if (packageInfo.splitNames == null) {
      return splitConditions.build();
    }
    for (int i = 0; i < packageInfo.splitNames.length; ++i) {
      String splitName = packageInfo.splitNames[i];
      // The value -1 is kept for every split on releases older than 5.1. splitRevisionCodes is
      // indexed in parallel with splitNames.
      int splitVersion = -1;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        // Split version is only supported on Android 5.1+
        splitVersion = packageInfo.splitRevisionCodes[i];
      }
      splitConditions.add(new ReleaseFilter.Condition(splitName, splitVersion));
    }
    return splitConditions.build();
  }

  /**
   * Loads and converts a list of all third-party update filters.
   *
   * @return the list of third-party update filters.
   */
  public ImmutableList<ReleaseFilter> getThirdPartyFilters() {
    // Third-party lists pass false, so no settings values are loaded for them.
    return toReleaseFilters(thirdPartyPackages.get().getThirdPartyPackages(), false);
  }

  /**
   * Loads and converts a list of all first-party update filters.
   *
   * @return the list of first-party update filters.
   */
  public ImmutableList<ReleaseFilter> getFirstPartyFilters() {
    // First-party lists pass true, so signed packages also get their settings value.
    return toReleaseFilters(firstPartyPackages.get().getUpdatablePackages(), true);
  }

  /**
   * Get update filter for a specific package name. If the package is not installed, a filter with
   * default values is returned.
   *
   * @param packageName The name of the package for which an update filter should be created.
   * @return an update filter for the specified package.
   */
  public ReleaseFilter getFilterForPackage(String packageName) {
    // These defaults are what a package that is not installed gets: no splits, version 0, target
    // SDK 0, a null signature, and neither preinstalled nor updatable.
    int versionCode = 0;
    ImmutableList<ReleaseFilter.Condition> splitConditions = ImmutableList.of();
    int targetSdk = 0;
    String signature = null;
    boolean isPreinstalled = false;
    boolean isUpdatableApp = false;
    int factoryVersionCode = 0;
    try {
      // Only NameNotFoundException is absorbed. If this first lookup fails, every field keeps its
      // default.
      PackageInfo packageInfo = packageManager.get().getPackageInfo(
          packageName,
          PackageManager.GET_META_DATA);
      splitConditions = getSplitFilters(packageInfo);
      versionCode = packageInfo.versionCode;
      targetSdk = packageInfo.applicationInfo.targetSdkVersion;
      if (DebugFlags.isDebugBuild()) {
        // In debug builds the signature comes from the preloaded app record rather than from the
        // installed package.
        signature = Preconditions.checkNotNull(previewAppsFilter.get().getPreloadedApp(packageName)).signature;
      } else {
        signature = packageEnumerator.get().getSignatureHash(packageInfo.packageName);
      }
      isPreinstalled = packageEnumerator.get().isPreinstalled(packageInfo);
      isUpdatableApp = isUpdatableSystemApp(packageInfo);
      factoryVersionCode = getFactoryVersionCode(packageName);
    } catch (PackageManager.NameNotFoundException e) {
      // ignore
    }
    return createReleaseFilter(
        packageName,
        splitConditions,
        signature,
        targetSdk,
        versionCode,
        isPreinstalled,
        isUpdatableApp,
        factoryVersionCode);
  }

  /**
   * Creates a release filter for the specified parameters.
   *
   * @param packageName        The package name for which a release filter should be created.
   * @param splitConditions    The split conditions to include in the filter.
   * @param signature          The signature to include in the filter.
   * @param targetSdk          The target SDK to include in the filter.
   * @param versionCode        The version code to include in the filter.
   * @param isPreinstalled     Whether or not the package is preinstalled.
   * @param isUpdatableApp     Whether or not the package is an updatable preinstalled app.
   * @param factoryVersionCode The factory version code, used only when its flag is enabled.
   * @return a release filter for the specified parameters.
   */
  public ReleaseFilter createReleaseFilter(
      String packageName,
      ImmutableList<ReleaseFilter.Condition> splitConditions,
      String signature,
      int targetSdk,
      int versionCode,
      boolean isPreinstalled,
      boolean isUpdatableApp,
      int factoryVersionCode) {


    // Here the settings value depends only on a non-null signature. toReleaseFilters also requires
    // the inverted flag.
    String settingsValue = signature != null ? getSettingsValue(packageName) : null;
    // The factory version code is gated by the flag again, so a caller that passes a nonzero value
    // still gets 0 when the flag is off.
    return ReleaseFilter.create(
        packageName,
        splitConditions,
        signature,
        settingsValue,
        targetSdk,
        versionCode,
        isPreinstalled,
        isUpdatableApp,
        featureFlags.get().isEnabled("appmanager_factory_version_code") ? factoryVersionCode : 0);
  }

  /**
   * Returns whether the package has application flag 0x800000 set and passes the package
   * enumerator's partition checks.
   *
   * @param packageInfo package info to query.
   * @return whether or not the package is treated as an updatable app.
   */
  private boolean isUpdatableSystemApp(PackageInfo packageInfo) {
    if ((packageInfo.applicationInfo.flags & 0x800000) == 0) {
      return false;
    }
    // With the bit set, a package counts as updatable unless it is on the system partition and not
    // on the data partition.
    return !packageEnumerator.get().isSystemApp(packageInfo)
        || packageEnumerator.get().isUpdatedSystemApp(packageInfo);
  }

  /**
   * Returns the settings value for the specified package.
   *
   * @param packageName The packageName for which update information should be retrieved.
   * @return the settings value for the specified package.
   */
  String getSettingsValue(String packageName) {
    // Loaded through the content resolver on every call; nothing is cached.
    return FirstPartySettings.load(contentResolver.get(), packageName).getRolloutToken();
  }

  /**
   * Returns a factory version code of an application.
   *
   * @param packageName of an application.
   * @return returns a factory version code of an application
   */
  private int getFactoryVersionCode(String packageName) {
    if (!featureFlags.get().isEnabled("appmanager_factory_version_code")) {
      return 0;
    }
    final Integer factoryVersionCode = packageEnumerator.get().getVersionCode(packageName);
    // A package with no factory version code gets 0.
    return factoryVersionCode != null ? factoryVersionCode : 0;
  }
}
