/*
 * Builds a single periodic analytics event that describes this app manager, the installer and
 * services packages, first-party apps, the device, power, telephony and restricted-mode state.
 * report() returns early unless the event is sampled. It then loads the first-party settings once
 * and passes them to the notification and update sections. Each report* method then adds its own
 * map or list to the shared event params, and log() is called once at the end. collectStats() runs
 * a smaller subset of sections without the sampling check or logging and returns the params
 * instead. Every dependency comes through a provider bound in the constructor and is read with
 * get() where it is used.
 */
package com.facebook.oxygen.appmanager.analytics.periodic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.crudolib.params.StatsBuilder;
import com.facebook.crudolib.params.StatsListBuilder;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.common.time.Clock;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.build.SignatureState;
import com.facebook.oxygen.appmanager.configuration.birthday.BirthdayTracker;
import com.facebook.oxygen.appmanager.configuration.sim.SimInfo;
import com.facebook.oxygen.appmanager.configuration.sim.SimTracker;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RestrictedModeResetDetector;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RestrictedModeResetStore;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.SoftRestrictedModeUtils;
import com.facebook.oxygen.appmanager.connectivity.ConnectivityCheckStore;
import com.facebook.oxygen.appmanager.deviceinfo.permissions.PermissionChecker;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.appmanager.installer.tritium.preload.PreloadSdkChecker;
import com.facebook.oxygen.appmanager.localapk.LocalApkManager;
import com.facebook.oxygen.appmanager.modules.common.AppModuleUtil;
import com.facebook.oxygen.appmanager.webinstall.WebInstallContract;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.hiddenapi.HiddenApiChecker;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.common.system.DisplayUtils;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettingsUris;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Collects app manager, device, partner and related stats and logs them all at once. */
public class AppManagerStatsReporter {
  /**
   * Holds the singleton. It is volatile so that the unsynchronized null test in getInstance sees a
   * fully built object written by another thread.
   */
  private static volatile AppManagerStatsReporter instance;

  /**
   * Tag passed to the error logger when the app-inactive query in reportPowerStats throws.
   */
  private static final String TAG = "com.facebook.oxygen.appmanager.a.c.a";

  /**
   * Each provider below is bound once in the constructor through InjectorRegistry.getLazy, and its
   * value is read with get() at every use inside the report methods.
   */
  private final Provider<AnalyticsLogger> analyticsProvider;
  private final Provider<Context> contextProvider;
  private final Provider<ActivityManager> activityManagerProvider;
  private final Provider<PackageManager> packageManagerProvider;
  private final Provider<ErrorLogger> errorReporterProvider;
  private final Provider<FirstPartyAppStore> firstPartyManagerProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;
  private final Provider<PowerManager> powerManagerProvider;
  private final Provider<TelephonyManager> telephonyManagerProvider;
  /**
   * Despite the name, this supplies the SimTracker, which reportTelephonyStats queries for the
   * first and latest SIM.
   */
  private final Provider<SimTracker> simInfoProvider;
  /**
   * Supplies the BirthdayTracker, which reportAppStats reads for the am_birthday and
   * am_smart_birthday fields.
   */
  private final Provider<BirthdayTracker> appConfigProvider;
  private final Provider<PackageEnumerator> packageEnumeratorProvider;
  private final Provider<LocalApkManager> localApkProvider;
  private final Provider<FactorySettingsStorage> factorySettingsProvider;
  /**
   * Supplies the PermissionChecker; when its hasAccess() returns true, reportAppStats sets
   * am_ota_sign_issue.
   */
  private final Provider<PermissionChecker> deviceInfoProvider;
  /**
   * Supplies the PreloadSdkChecker; isTritiumSdk() decides whether tr_install_permission is
   * reported.
   */
  private final Provider<PreloadSdkChecker> tritiumInstallerProvider;
  private final Provider<NotificationManager> notificationManagerProvider;
  private final Provider<ContentResolver> contentResolverProvider;
  private final Provider<ConnectivityCheckStore> connectivityProvider;
  private final Provider<RestrictedModeResetStore> restrictedModeProvider;
  private final Provider<HiddenApiChecker> hiddenApiCheckerProvider;
  private final Provider<AppModuleUtil> appModulesProvider;
  private final Provider<SoftRestrictedModeUtils> softRestrictedModeProvider;
  private final Provider<Clock> clockProvider;
  /**
   * Child context with id 0 wrapping the injector given to the constructor; every getLazy binding
   * below is made against it.
   */
  private InjectionContext injectionContext;

  /**
   * Creates the singleton lazily under a class lock, and the second argument is ignored. If the
   * pooled scope cannot be obtained, nothing is built and the current value of instance is
   * returned, which may be null. The reporter is constructed inside the application injector's
   * scope. The nested finally blocks exit that scope and release the pooled context even when the
   * constructor throws.
   */
  public static final AppManagerStatsReporter getInstance(InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (AppManagerStatsReporter.class) {
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
        if (scope != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(applicationInjector);
              instance = new AppManagerStatsReporter(applicationInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  /**
   * Binds each dependency to a lazy provider. Only the child InjectionContext is created here; the
   * bound objects are obtained later through get().
   */
  public AppManagerStatsReporter(InjectionContext injector) {
    injectionContext = new InjectionContext(0, injector);
    analyticsProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    contextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
    activityManagerProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.ACTIVITY_MANAGER, injectionContext);
    packageManagerProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    errorReporterProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    firstPartyManagerProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.FIRST_PARTY_APP_STORE, injectionContext);
    sharedPreferencesProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);
    powerManagerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.POWER_MANAGER, injectionContext);
    telephonyManagerProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.TELEPHONY_MANAGER, injectionContext);
    simInfoProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.SIM_TRACKER, injectionContext);
    appConfigProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.BIRTHDAY_TRACKER, injectionContext);
    packageEnumeratorProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injectionContext);
    localApkProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.ID_PROVIDER__LOCAL_APK_MANAGER, injectionContext);
    factorySettingsProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE, injectionContext);
    deviceInfoProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PERMISSION_CHECKER, injectionContext);
    tritiumInstallerProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PRELOAD_SDK_CHECKER, injectionContext);
    notificationManagerProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.NOTIFICATION_MANAGER, injectionContext);
    contentResolverProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionContext);
    connectivityProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.CONNECTIVITY_CHECK_STORE_ID, injectionContext);
    restrictedModeProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_RESET_STORE, injectionContext);
    hiddenApiCheckerProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.HIDDEN_API_CHECKER, injectionContext);
    appModulesProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_MODULE_UTIL, injectionContext);
    softRestrictedModeProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SOFT_RESTRICTED_MODE_UTILS, injectionContext);
    clockProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK, injectionContext);
  }

  public void report() {
    EventBuilder logger = analyticsProvider.get().log(PeriodicStatsLoggers.periodicStatsLogger);
    // An unsampled event returns before any settings are loaded or stats gathered, so no
    // dependency is queried and nothing is logged.
    if (!logger.isSampled()) {
      return;
    }

    // Load first party settings, since we use it for multiple different
    // purposes below.
    List<FirstPartySettings> fpaSettings = loadFirstPartySettings();

    // All sections write into the params of this one event. Nothing in report() catches
    // exceptions, so an unchecked exception from any section skips the remaining sections and the
    // log() call.
    reportAppStats(logger);
    reportNotificationStats(logger, fpaSettings);
    reportDeviceStats(logger);
    reportPartnerStats(logger);
    reportUpdateStats(logger, fpaSettings);
    reportManagedApps(logger);
    reportFirstPartyManagedState(logger);
    reportStubs(logger);
    reportLocalApkStubs(logger);
    reportNotManagedFirstPartyApps(logger);
    reportPowerStats(logger);
    reportTelephonyStats(logger);
    reportRestrictedModeExit(logger);
    reportRestrictedMode(logger);
    reportConnectivity(logger);
    reportSoftRestrictedMode(logger);
    reportWebinstallStatus(logger);

    // The whole event is sent once, only after every section has added its data.
    logger.log();
  }

  /**
   * The connectivity_stats map is added only when a last-seen time exists; a stored value of -1
   * means none was recorded, and then the section is omitted.
   */
  private void reportConnectivity(EventBuilder logger) {
    long lastSeen = connectivityProvider.get().getUnmeteredLastSeen();
    if (lastSeen == -1) {
      return;
    }
    logger
        .getParams()
        .addMap("connectivity_stats")
        .put("unmetered_network_last_seen_time", connectivityProvider.get().getUnmeteredLastSeen());
  }

  /**
   * When the store has no reset decision (null), the restricted_mode_reset map is left out
   * entirely. Otherwise the flag, the last reset time and the skipped reason are written. The
   * descriptions list is added only when it is non-empty.
   */
  private void reportRestrictedMode(EventBuilder logger) {
    RestrictedModeResetDetector.ResetDecision resetDecision =
        restrictedModeProvider.get().loadDecision();

    if (resetDecision == null) {
      return;
    }
    StatsBuilder stats = logger.getParams().addMap("restricted_mode_reset");
    stats.put("should_reset", resetDecision.shouldReset);
    stats.put("last_reset_time", resetDecision.lastResetTime);
    if (!resetDecision.descriptions.isEmpty()) {
      StatsListBuilder descriptions = stats.addList("reset_descriptions");
      for (String desc : resetDecision.descriptions) {
        descriptions.add(desc);
      }
    }
    stats.put("skipped_reason", restrictedModeProvider.get().getSkippedReason());
  }

  /**
   * The restricted_mode map is written only when the exit reason, subsystem and time are all
   * present in preferences, so a partially stored exit is not reported at all.
   */
  private void reportRestrictedModeExit(EventBuilder logger) {
    if (sharedPreferencesProvider
            .get()
            .contains("/oxygen/app_manager/restricted_mode/exit_reason")
        && sharedPreferencesProvider
            .get()
            .contains("/oxygen/app_manager/restricted_mode/exit_subsystem")
        && sharedPreferencesProvider
            .get()
            .contains("/oxygen/app_manager/restricted_mode/exit_time")) {
      StatsBuilder stats = logger.getParams().addMap("restricted_mode");
      stats.put(
          "exit_subsystem",
          sharedPreferencesProvider
              .get()
              .getString("/oxygen/app_manager/restricted_mode/exit_subsystem", null));
      stats.put(
          "exit_reason",
          sharedPreferencesProvider
              .get()
              .getString("/oxygen/app_manager/restricted_mode/exit_reason", null));
      long restrictedModeExitTime =
          sharedPreferencesProvider
              .get()
              .getLong("/oxygen/app_manager/restricted_mode/exit_time", -1L);
      stats.put("exit_time", restrictedModeExitTime);
    }
  }

  /**
   * The soft_restricted_mode map is always added with enable_state. A stored time of 0 means the
   * condition was never detected, and the matching pair of fields is then skipped. Durations are
   * clock time now minus the stored time; for example, now 10,000 and detected 4,000 give 6,000 in
   * the clock's units.
   */
  private void reportSoftRestrictedMode(EventBuilder logger) {
    StatsBuilder stats = logger.getParams().addMap("soft_restricted_mode");
    stats.put("enable_state", softRestrictedModeProvider.get().isSoftRestrictedMode());
    long noFamilyDetectedTime = restrictedModeProvider.get().getNoFamilyDetectedTime();

    if (noFamilyDetectedTime != 0L) {
      long durationInRestrictedMode = clockProvider.get().now() - noFamilyDetectedTime;
      stats.put("no_foa_first_detected_time", noFamilyDetectedTime);
      stats.put("no_foa_detected_duration", durationInRestrictedMode);
    }

    long softRestrictedModeTime = restrictedModeProvider.get().getSoftRestrictedDetectedTime();
    if (softRestrictedModeTime != 0L) {
      long durationInSoftMode = clockProvider.get().now() - softRestrictedModeTime;
      stats.put("start_time", softRestrictedModeTime);
      stats.put("duration_in_soft_restricted_mode", durationInSoftMode);
    }
  }

  /**
   * Adds one entry per value in appLinkActivities, keyed by that value and read from a preference
   * whose key ends with it. A missing preference is reported as an empty string.
   */
  private void reportWebinstallStatus(EventBuilder logger) {
    StatsBuilder stats = logger.getParams().addMap("webinstall_status");
    for (String value : WebInstallContract.appLinkActivities.values()) {
      stats.put(
          value, sharedPreferencesProvider.get().getString("/appmanager/webinstall/enabled/" + value, ""));
    }
  }

  /**
   * Obtains a fresh event builder and fills only the app, device, partner, managed-app and
   * telephony sections. It does not check sampling or call log(), so the caller receives the raw
   * params to use as it sees fit.
   */
  public StatsBuilder collectStats() {
    EventBuilder logger = analyticsProvider.get().log(PeriodicStatsLoggers.periodicStatsLogger);
    reportAppStats(logger);
    reportDeviceStats(logger);
    reportPartnerStats(logger);
    reportManagedApps(logger);
    reportTelephonyStats(logger);

    return logger.getParams();
  }

  /**
   * Looks at known first-party packages that are installed, excluding preloaded stubs, and that
   * the store does not manage. Each one is recorded under its package name as a signed version
   * code: version 512 is stored as 512 when the app is enabled and -512 when it is disabled.
   */
  private void reportNotManagedFirstPartyApps(EventBuilder logger) {
    StatsBuilder stats = logger.getParams().addMap("not_managed_first_party_apps");
    Iterator<String> it = FirstPartyPackages.firstPartyPackages.iterator();
    while (it.hasNext()) {
      String fpa = it.next();
      Optional<PackageInfo> pi =
          packageEnumeratorProvider
              .get()
              .getFilteredPackageInfo(fpa, PackageEnumerator.PackageFilter.EXCLUDE_PRELOADED_STUBS, 0);
      if (!pi.isPresent()) {
        continue;
      }
      if (!firstPartyManagerProvider.get().isManaged(fpa)) {
        int versionCode = pi.get().versionCode;
        boolean enabled = pi.get().applicationInfo.enabled;
        stats.put(fpa, enabled ? versionCode : -versionCode);
      }
    }
  }

  /**
   * Records, for each first-party package that has a local APK, whether the local APK manager has
   * it enabled. Packages without one get no entry.
   */
  private void reportLocalApkStubs(EventBuilder logger) {
    StatsBuilder stats = logger.getParams().addMap("local_apk_stubs");
    Iterator<String> it = FirstPartyPackages.firstPartyPackages.iterator();
    while (it.hasNext()) {
      String fpa = it.next();
      if (localApkProvider.get().hasLocalApk(fpa)) {
        boolean enabled = localApkProvider.get().isEnabledFor(fpa);
        stats.put(fpa, enabled);
      }
    }
  }

  /**
   * Both loops write into the same stubs map, keyed by the installed PackageInfo's package name,
   * with the enabled flag as the value. The first loop covers first-party packages under the
   * EXCLUDE_FULL_VERSIONS filter. The second covers the separate stub list under INCLUDE_ALL.
   * Packages not found under their filter are skipped.
   */
  private void reportStubs(EventBuilder logger) {
    StatsBuilder stats = logger.getParams().addMap("stubs");
    Iterator<String> it = FirstPartyPackages.firstPartyPackages.iterator();
    while (it.hasNext()) {
      String fpa = it.next();
      Optional<PackageInfo> pi =
          packageEnumeratorProvider
              .get()
              .getFilteredPackageInfo(fpa, PackageEnumerator.PackageFilter.EXCLUDE_FULL_VERSIONS, PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES);
      if (!pi.isPresent()) {
        continue;
      }
      stats.put(pi.get().packageName, pi.get().applicationInfo.enabled);
    }

    Iterator<String> stubIterator = FirstPartyPackages.stubPackages.iterator();
    while (stubIterator.hasNext()) {
      String stub = stubIterator.next();
      Optional<PackageInfo> pi =
          packageEnumeratorProvider
              .get()
              .getFilteredPackageInfo(stub, PackageEnumerator.PackageFilter.INCLUDE_ALL, PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES);
      if (!pi.isPresent()) {
        continue;
      }
      stats.put(pi.get().packageName, pi.get().applicationInfo.enabled);
    }
  }

  /**
   * Queries the app manager, installer, device-owner and services packages in separate try blocks.
   * A NameNotFoundException therefore marks or skips just that package and the later blocks still
   * run. The birthday fields at the end are written whatever the lookups return.
   */
  private void reportAppStats(EventBuilder logger) {
    StatsBuilder stats = logger.getParams().addMap("app_stats");

    try {
      PackageInfo packageInfo =
          packageManagerProvider
              .get()
              .getPackageInfo(contextProvider.get().getPackageName(), PackageManager.GET_PERMISSIONS);
      stats.put("am_last_updated", packageInfo.lastUpdateTime);
      stats.put("am_first_installed", packageInfo.firstInstallTime);
      stats.put("am_apk_path", packageInfo.applicationInfo.sourceDir);
      stats.put("am_is_preloaded", packageEnumeratorProvider.get().isPreinstalled(packageInfo));

      // Installed module split names are listed only when SignatureState reports the build as
      // verified.
      if (SignatureState.isVerified()) {
        StatsListBuilder moduleNames = stats.addList("am_modules_installed");
        for (String value : appModulesProvider.get().getSplitNames()) {
          moduleNames.add(value);
        }
      }

      if (deviceInfoProvider.get().hasAccess()) {
        stats.put("am_ota_sign_issue", true);
      }

      reportPermissions(stats, "am_permissions", packageInfo);

      // The standby-bucket and hidden-API fields exist only on Android P and above; on older
      // releases the keys are absent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        stats.put("am_standby_buckets", isStandbyBucketExempted());
        stats.put("am_private_api", hasPrivateApi(packageInfo));
      }

    } catch (PackageManager.NameNotFoundException e) {
      stats.put("am_vn", "not_installed");
    }

    try {
      PackageInfo packageInfo =
          packageManagerProvider
              .get()
              .getPackageInfo(SdkConstants.INSTALLER_PACKAGE, PackageManager.GET_PERMISSIONS);
      stats.put("in_last_updated", packageInfo.lastUpdateTime);
      stats.put("in_first_installed", packageInfo.firstInstallTime);
      stats.put("in_apk_path", packageInfo.applicationInfo.sourceDir);
      stats.put("in_is_preloaded", packageEnumeratorProvider.get().isPreinstalled(packageInfo));
      reportPermissions(stats, "in_permissions", packageInfo);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        stats.put("in_private_api", hasPrivateApi(packageInfo));
      }

    } catch (PackageManager.NameNotFoundException e) {
      stats.put("in_vn", "not_installed");
    }

    // Reported only on the SDK variant detected by the checker. The value is true when the fixed
    // package named here holds INSTALL_PACKAGES.
    if (tritiumInstallerProvider.get().isTritiumSdk()) {
      int installPermission =
          packageManagerProvider
              .get()
              .checkPermission(
                  Manifest.permission.INSTALL_PACKAGES, "com.LogiaGroup.LogiaDeck");
      stats.put("tr_install_permission", installPermission == PackageManager.PERMISSION_GRANTED);
    }

    try {
      // The result is discarded; the lookup only probes whether the device-owner package is
      // installed. If it is not installed, the exception skips do_install_permission entirely.
      packageManagerProvider.get().getPackageInfo(SdkConstants.DEVICE_OWNER_PACKAGE, 0);
      DevicePolicyManager devicePolicyManager =
          (DevicePolicyManager)
              contextProvider.get().getSystemService(Context.DEVICE_POLICY_SERVICE);
      boolean isDeviceOwner =
          devicePolicyManager != null
              && devicePolicyManager.isDeviceOwnerApp(SdkConstants.DEVICE_OWNER_PACKAGE);
      boolean isApi23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
      // Device-owner installs are counted as possible only when that package is the device owner
      // and the OS is Android M or later.
      boolean canUseDoInstall = isDeviceOwner && isApi23;
      stats.put("do_install_permission", canUseDoInstall);
    } catch (PackageManager.NameNotFoundException e) {
      // device owner not installed
    }

    try {
      PackageInfo packageInfo =
          packageManagerProvider
              .get()
              .getPackageInfo(SdkConstants.SERVICES_PACKAGE, PackageManager.GET_PERMISSIONS);
      stats.put("fbs_vc", packageInfo.versionCode);
      stats.put("fbs_vn", packageInfo.versionName);
      stats.put("fbs_last_updated", packageInfo.lastUpdateTime);
      stats.put("fbs_first_installed", packageInfo.firstInstallTime);
      stats.put("fbs_apk_path", packageInfo.applicationInfo.sourceDir);
      stats.put("fbs_is_preloaded", packageEnumeratorProvider.get().isPreinstalled(packageInfo));

      // Battery-optimization exemption can only be queried from Android M onward; older releases
      // get the string old_android, so this key holds either a boolean or a string.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        stats.put(
            "fbs_is_whitelisted",
            powerManagerProvider.get().isIgnoringBatteryOptimizations(SdkConstants.SERVICES_PACKAGE));
      } else {
        stats.put("fbs_is_whitelisted", "old_android");
      }

      reportPermissions(stats, "fbs_permissions", packageInfo);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        stats.put("fbs_private_api", hasPrivateApi(packageInfo));
      }

    } catch (PackageManager.NameNotFoundException e) {
      stats.put("fbs_vn", "not_installed");
    }

    stats.put("am_birthday", appConfigProvider.get().getBirthday());
    stats.put("am_smart_birthday", appConfigProvider.get().getSmartBirthdayTimestamp());
  }

  /**
   * Reads one FirstPartySettings per managed app through the content resolver, using that
   * package's settings URI, in the order getManagedApps returns them. report() loads this list
   * once and shares it with the notification and update sections.
   */
  private List<FirstPartySettings> loadFirstPartySettings() {
    List<FirstPartySettings> fpaSettings = Lists.newArrayList();
    for (PackageInfo pi : firstPartyManagerProvider.get().getManagedApps()) {
      Uri commonUri = FirstPartySettingsUris.forPackage(pi.packageName);
      fpaSettings.add(FirstPartySettings.load(contentResolverProvider.get(), commonUri));
    }
    return fpaSettings;
  }

  /**
   * notifications_enabled is written only when notifications are off, so its absence means they
   * are enabled. Blocked channels, meaning those with importance NONE, are listed only on Android
   * O and above. The two per-app lists name managed apps whose update-available or
   * update-installed notifications are disabled.
   */
  private void reportNotificationStats(EventBuilder logger, List<FirstPartySettings> fpaSettings) {
    StatsBuilder stats = logger.getParams().addMap("notif_stats");

    if (!NotificationManagerCompat.from(contextProvider.get()).areNotificationsEnabled()) {
      stats.put("notifications_enabled", false);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      List<String> blockedChannelIds = Lists.newArrayList();
      for (NotificationChannel notificationChannel :
          notificationManagerProvider.get().getNotificationChannels()) {
        if (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
          blockedChannelIds.add(notificationChannel.getId());
        }
      }
      putStringList(stats, "blocked_channels", blockedChannelIds);
    }

    List<String> autoUpdateAvailableDisabled = Lists.newArrayList();
    List<String> autoUpdateInstalledDisabled = Lists.newArrayList();
    for (FirstPartySettings settings : fpaSettings) {
      String fpa = settings.getPackageName();
      if (!settings.isUpdateAvailableNotifEnabled()) {
        autoUpdateAvailableDisabled.add(fpa);
      }
      if (!settings.isUpdateInstalledNotifEnabled()) {
        autoUpdateInstalledDisabled.add(fpa);
      }
    }
    putStringList(stats, "update_available_disabled", autoUpdateAvailableDisabled);
    putStringList(stats, "update_installed_disabled", autoUpdateInstalledDisabled);
  }

  /**
   * An empty list adds no key at all, so consumers see the field missing rather than an empty
   * list.
   */
  private void putStringList(StatsBuilder stats, String key, List<String> values) {
    if (values.isEmpty()) {
      return;
    }
    StatsListBuilder statsList = stats.addList(key);
    for (String value : values) {
      statsList.add(value);
    }
  }

  /**
   * Same rule as putStringList: no nested map is created for an empty input.
   */
  private void putStringMap(StatsBuilder stats, String key, Map<String, String> values) {
    if (values.isEmpty()) {
      return;
    }
    StatsBuilder statsMap = stats.addMap(key);
    for (Map.Entry<String, String> entry : values.entrySet()) {
      statsMap.put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Nothing is written when either permission array is null. The arrays are walked in parallel up
   * to the shorter length, and only permissions that are not granted are kept, each with the value
   * false. For example, requested [A, B] with flags [GRANTED, 0] yields {B: false}. When
   * everything is granted, the map is empty and the key is omitted.
   */
  private void reportPermissions(StatsBuilder stats, String key, PackageInfo packageInfo) {
    if (packageInfo.requestedPermissions == null || packageInfo.requestedPermissionsFlags == null) {
      return;
    }

    String[] permissions = packageInfo.requestedPermissions;
    int[] permissionFlags = packageInfo.requestedPermissionsFlags;
    Map<String, String> filteredPermissions = new HashMap<>();
    for (int i = 0; i < permissions.length && i < permissionFlags.length; ++i) {
      boolean isGranted = (permissionFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
      if (!isGranted) {
        filteredPermissions.put(permissions[i], Boolean.toString(isGranted));
      }
    }
    putStringMap(stats, key, filteredPermissions);
  }

  /**
   * Collects static build data plus touch, keyboard, RAM, ABI and screen details into the
   * device_stats map.
   */
  private void reportDeviceStats(EventBuilder logger) {
    StatsBuilder stats = logger.getParams().addMap("device_stats");
    stats.put("android_os", Build.VERSION.SDK_INT);
    stats.put("manufacturer", Build.MANUFACTURER);
    stats.put("model", Build.MODEL);
    stats.put("fingerprint", Build.FINGERPRINT);
    stats.put("touch_screen_sys_feature", hasTouchscreen());

    stats.put("touch_screen_config", getTouchscreenType());
    stats.put("physical_keyboard_type", getKeyboardType());
    stats.put("ram_size_in_mb", getTotalRamMb());

    stats.put("feature_low_ram", isLowRamDevice());
    reportSupportedAbis(stats);
    reportPhysicalScreenSize(stats);
    reportScreenResolution(stats);
  }

  private void reportPartnerStats(EventBuilder logger) {
    StatsBuilder stats = logger.getParams().addMap("partner_stats");
    // A missing partner id is sent as the literal string null rather than as an absent value.
    stats.put("partner_id", factorySettingsProvider.get().getSettings().getPartnerId().or("null"));
  }

  /**
   * Lists the managed apps whose auto-update setting is off; the key is omitted when none are.
   */
  private void reportUpdateStats(EventBuilder logger, List<FirstPartySettings> fpaSettings) {
    StatsBuilder stats = logger.getParams().addMap("update_stats");
    List<String> autoUpdateDisabled = Lists.newArrayList();
    for (FirstPartySettings settings : fpaSettings) {
      String fpa = settings.getPackageName();
      if (!settings.isAutoUpdateEnabled()) {
        autoUpdateDisabled.add(fpa);
      }
    }
    putStringList(stats, "auto_updates_disabled", autoUpdateDisabled);
  }

  /**
   * Each managed app is keyed by package name with its version code, negated when the app is
   * disabled, for example 300 enabled or -300 disabled.
   */
  private void reportManagedApps(EventBuilder logger) {
    StatsBuilder stats = logger.getParams().addMap("managed_apps");
    for (PackageInfo packageInfo : firstPartyManagerProvider.get().getManagedApps()) {
      int versionCode = packageInfo.versionCode;
      boolean isEnabled = packageInfo.applicationInfo.enabled;
      stats.put(packageInfo.packageName, isEnabled ? versionCode : -versionCode);
    }
  }

  /**
   * Compares the store's managed flag with the state the first-party app itself reports, and only
   * for packages that are installed, excluding preloaded stubs. Packages whose two values agree
   * are skipped. Mismatches, and packages with no reported state, get a nested map with the
   * version code, both values, and null when no first-party state exists.
   */
  private void reportFirstPartyManagedState(EventBuilder logger) {
    StatsBuilder stats = logger.getParams().addMap("firstparty_managed_state");
    for (String fpa : firstPartyManagerProvider.get().getKnownPackageNames()) {
      Optional<Boolean> fpaManagedState =
          firstPartyManagerProvider.get().getFirstPartyManagedState(fpa);
      Optional<PackageInfo> pi =
          packageEnumeratorProvider
              .get()
              .getFilteredPackageInfo(fpa, PackageEnumerator.PackageFilter.EXCLUDE_PRELOADED_STUBS, 0);
      if (!pi.isPresent()) {
        continue;
      }

      boolean amManagedState = firstPartyManagerProvider.get().isManaged(fpa);
      if (fpaManagedState.isPresent() && fpaManagedState.get() == amManagedState) {
        continue; // Same value, nothing interesting.
      }

      StatsBuilder packageStats = stats.addMap(fpa);
      packageStats.put("version_code", pi.get().versionCode);
      packageStats.put("managed_am", amManagedState);
      packageStats.put("managed_fpa", fpaManagedState.isPresent() ? fpaManagedState.get() : null);
    }
  }

  /**
   * Inactive and doze status are queried only on Android M and above. A failure in the inactive
   * query is sent to the error logger and just that field is dropped. Uptime is milliseconds since
   * boot, including deep sleep.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void reportPowerStats(EventBuilder logger) {
    StatsBuilder stats = logger.getParams().addMap("power_stats");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {
        boolean isInactive =
            ((UsageStatsManager) contextProvider.get().getSystemService(Context.USAGE_STATS_SERVICE))
                .isAppInactive(contextProvider.get().getPackageName());
        stats.put("is_inactive", isInactive);
      } catch (Exception e) {
        errorReporterProvider.get().logError(TAG, e);
      }
      stats.put("is_doze", powerManagerProvider.get().isDeviceIdleMode());
    }

    stats.put("device_uptime", SystemClock.elapsedRealtime());
    reportPowerSaveMode(stats);
  }

  private void reportTelephonyStats(EventBuilder logger) {
    StatsBuilder stats = logger.getParams().addMap("telephony_stats");

    stats.put("network_operator", telephonyManagerProvider.get().getNetworkOperator());
    stats.put("network_operator_name", telephonyManagerProvider.get().getNetworkOperatorName());
    stats.put("is_roaming", telephonyManagerProvider.get().isNetworkRoaming());

    // A placeholder SimInfo holding the string null fills in for an absent first or latest SIM, so
    // all four SIM keys are always written.
    SimInfo dummy = new SimInfo("null", "null");
    Optional<SimInfo> firstSim = simInfoProvider.get().getFirstSim();
    stats.put("first_sim_mccmnc", firstSim.or(dummy).operator);
    stats.put("first_sim_name", firstSim.or(dummy).operatorName);

    Optional<SimInfo> latestSim = simInfoProvider.get().getLatestSim();
    stats.put("latest_sim_mccmnc", latestSim.or(dummy).operator);
    stats.put("latest_sim_name", latestSim.or(dummy).operatorName);
  }

  /**
   * Maps the configuration's keyboard constant to a label. A null configuration, or any constant
   * not listed here, yields undefined.
   */
  @SuppressLint("SwitchIntDef")
  private String getKeyboardType() {
    Configuration configuration = contextProvider.get().getResources().getConfiguration();
    if (configuration == null) {
      return "undefined";
    }

    switch (configuration.keyboard) {
      case Configuration.KEYBOARD_NOKEYS:
        return "none";
      case Configuration.KEYBOARD_QWERTY:
        return "qwerty";
      case Configuration.KEYBOARD_12KEY:
        return "12-key";
      default:
        return "undefined";
    }
  }

  /**
   * Reports the raw Configuration touchscreen constant, using TOUCHSCREEN_UNDEFINED when there is
   * no configuration.
   */
  private int getTouchscreenType() {
    Configuration configuration = contextProvider.get().getResources().getConfiguration();
    return configuration == null ? Configuration.TOUCHSCREEN_UNDEFINED : configuration.touchscreen;
  }

  private boolean hasTouchscreen() {
    return packageManagerProvider.get().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
  }

  /**
   * Integer division rounds down to whole mebibytes; for example, 3,221,225,472 bytes / 1,048,576
   * gives 3072.
   */
  private long getTotalRamMb() {
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    activityManagerProvider.get().getMemoryInfo(memInfo);
    return memInfo.totalMem / (1024 * 1024);
  }

  private boolean isLowRamDevice() {
    return packageManagerProvider.get().hasSystemFeature(PackageManager.FEATURE_RAM_LOW);
  }

  /**
   * Prefers the SUPPORTED_ABIS list when it is non-empty. Otherwise it falls back to CPU_ABI,
   * adding CPU_ABI2 only when that is non-empty.
   */
  @SuppressWarnings("deprecation")
  private String[] getSupportedAbis() {
    if (Build.SUPPORTED_ABIS.length > 0) {
      return Build.SUPPORTED_ABIS;
    } else if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
      return new String[] {Build.CPU_ABI, Build.CPU_ABI2};
    }
    return new String[] {Build.CPU_ABI};
  }

  /**
   * Any Throwable, including a missing service, yields false, so a failed query looks the same as
   * a non-exempt bucket.
   */
  @TargetApi(Build.VERSION_CODES.P)
  private boolean isStandbyBucketExempted() {
    try {
      UsageStatsManager usageStatsManager =
          (UsageStatsManager) contextProvider.get().getSystemService(Context.USAGE_STATS_SERVICE);
      return usageStatsManager.getAppStandbyBucket() == UsageStatsManager.STANDBY_BUCKET_EXEMPTED;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Callers invoke this only on Android P and above; the answer comes entirely from the hidden API
   * checker.
   */
  private boolean hasPrivateApi(PackageInfo packageInfo) {
    // Private api's are impacted only from Android P, Pre Android P, they are not restricted.
    return hiddenApiCheckerProvider.get().isPolicyDisabledFor(packageInfo);
  }

  /**
   * Width and height are in pixels from the display metrics; the density is the dpi value reported
   * by DisplayUtils.
   */
  private void reportScreenResolution(StatsBuilder stats) {
    StatsBuilder resolution = stats.addMap("screen_resolution");
    DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics2(contextProvider.get());
    resolution.put("width", displayMetrics.widthPixels);
    resolution.put("height", displayMetrics.heightPixels);
    resolution.put("density", DisplayUtils.getDensityDpi(contextProvider.get()));
  }

  /**
   * The physical_screen_size map is added before the null check, so it is reported empty when the
   * screen size cannot be read.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void reportPhysicalScreenSize(StatsBuilder stats) {
    StatsBuilder physicalSize = stats.addMap("physical_screen_size");
    Size size = DisplayUtils.getScreenSize(contextProvider.get());
    if (size == null) {
      return;
    }

    // Size in hundredths of an inch, estimated from pixel count and dpi.
    DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics2(contextProvider.get());
    // An axis whose dpi is zero is left out instead of being divided. Values are hundredths of an
    // inch: 1080 px at 400 xdpi gives (int)(2.7 * 100) = 270.
    if (displayMetrics.xdpi != 0) {
      physicalSize.put("width", (int) (size.getWidth() / displayMetrics.xdpi * 100f));
    }
    if (displayMetrics.ydpi != 0) {
      physicalSize.put("height", (int) (size.getHeight() / displayMetrics.ydpi * 100f));
    }
  }

  /**
   * Takes the PowerManager directly from the context rather than through powerManagerProvider.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void reportPowerSaveMode(StatsBuilder stats) {
    PowerManager powerManager =
        (PowerManager) contextProvider.get().getSystemService(Context.POWER_SERVICE);
    stats.put("is_power_saving_mode", powerManager.isPowerSaveMode());
  }

  /**
   * Lists every ABI from getSupportedAbis in order, with the preferred ABI first when
   * SUPPORTED_ABIS is used.
   */
  private void reportSupportedAbis(StatsBuilder stats) {
    StatsListBuilder supportedAbis = stats.addList("supported_abis");
    for (String abi : getSupportedAbis()) {
      supportedAbis.add(abi);
    }
  }
}
