/*
 * Builds and emits a structured restricted-mode revert event that snapshots device state around a
 * revert. logEvent asks the structured logger for an event with either high-priority sampling or
 * no sampling. Only when the event is sampled does it gather the fields: version snapshot values,
 * the current restricted and soft restricted flags, build details, the installed first-party
 * packages and elapsed times since the two timestamps in the reset store. The raw stored
 * timestamps also travel in an extras map.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.analytics.sampling.SamplingConfig;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;
import com.facebook.analytics.structuredlogger.events.RestrictedModeRevertEvent;
import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.analytics.InstalledAppVersions;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.SoftRestrictedModeUtils;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.extras.ExtrasBuilder;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs revert-to-restricted-mode events.
 */
public class RevertToRestrictedModeAnalyticsLogger {

  /**
   * Describes a revert event in a more descriptive way.
   */
  public static class RevertToRestrictedModeEvents {

    /**
     * The event type to be emmitted
     */
    public enum EventType {
      /**
       * The constant's name() becomes the event's eventType field, so renaming a constant changes
       * the logged value.
       */
      THRESHOLD, REVERTED, LEAVE_RM, FULL_RM, WOKE_UP;
    }

    // Timestamps of the no-managed-app detection and of the soft restricted mode start.
    public static class RevertTimestampsEvent extends ExtrasBuilder {

      /**
       * The key names set here become the keys of the extras map in the logged event.
       */
      public RevertTimestampsEvent setNoFoaFirstDetectedTime(long no_foa_first_detected_time) {
        putLong("no_foa_first_detected_time", no_foa_first_detected_time);
        return this;
      }

      public RevertTimestampsEvent setSoftRestrictedStartTime(
          long soft_restricted_mode_start_time) {
        putLong("soft_restricted_mode_start_time", soft_restricted_mode_start_time);
        return this;
      }
    }
  }

  private final Lazy<StructuredLogger> analyticsLogger;
  private final Lazy<InstalledAppVersions> restrictedModeStateProvider;
  private final Lazy<RestrictedModeController> restrictedModeSettings;
  private final Lazy<SoftRestrictedModeUtils> softRestrictedModeState;
  private final Lazy<RestrictedModeResetStore> restrictedModeTimes;
  private final Lazy<PackageManager> packageManager;
  private final Lazy<Clock> clock;
  private InjectionContext $injectionScope;

  /**
   * Creates an instance within the given injector's context.
   */
  public static final RevertToRestrictedModeAnalyticsLogger newInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new RevertToRestrictedModeAnalyticsLogger(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public RevertToRestrictedModeAnalyticsLogger(InjectionContext $injectionContext) {
    // The child context is created first so every lazy below is looked up with it.
    $injectionScope = new InjectionContext(0, $injectionContext);
    analyticsLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.STRUCTURED_LOGGER_ID, $injectionScope);
    restrictedModeStateProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALLED_APP_VERSIONS, $injectionScope);
    restrictedModeSettings = InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, $injectionScope);
    softRestrictedModeState = InjectorRegistry.getLazy(BindingIds.BindingKeys.SOFT_RESTRICTED_MODE_UTILS, $injectionScope);
    restrictedModeTimes = InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_RESET_STORE, $injectionScope);
    packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, $injectionScope);
    clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK_ID, $injectionScope);
  }

  /**
   * Logs a revert-to-restricted-mode event.
   *
   * @param eventType   The event to be emitted into log.
   * @param highPriorty Whether the event is sampled with high priority
   */
  public void logEvent(RevertToRestrictedModeEvents.EventType eventType, boolean highPriorty) {
    // highPriorty selects SAMPLED_HIGH_PRI and otherwise NOT_SAMPLED; everything below, including
    // the package queries, runs only when isSampled reports true.
    RestrictedModeRevertEvent event = RestrictedModeRevertEvent.Factory.create(
        analyticsLogger.get(),
        highPriorty
            ? SamplingConfig.SAMPLED_HIGH_PRI
            : SamplingConfig.NOT_SAMPLED);
    if (event.isSampled()) {
      // A single snapshot supplies all four version fields, so they come from one read.
      InstalledAppVersions.VersionSnapshot appManagerAppVersions =
          restrictedModeStateProvider
              .get()
              .getVersions();

      // The elapsed fields use the clock at this moment, while the extras carry the absolute
      // stored timestamps.
      event
          .eventType(eventType.name())
          .millisSinceNoFoaDetected(getMillisSinceFoaDetected())
          .managedPackages(TextUtils.join(", ", listManagedPackages()))
          .millisSinceSoftRestrictedStart(getMillisSinceSoftStart())
          .amVersionCode(appManagerAppVersions.amVersionCode)
          .amVersionName(appManagerAppVersions.amVersionName)
          .inVersionCode(appManagerAppVersions.inVersionCode)
          .inVersionName(appManagerAppVersions.inVersionName)
          .restrictedMode(Boolean.valueOf(restrictedModeSettings.get().isRestricted()))
          .softRestrictedMode(Boolean.valueOf(softRestrictedModeState.get().isSoftRestrictedMode()))
          .deviceModel(Build.MODEL)
          .deviceBrand(Build.BRAND)
          .deviceManufacturer(Build.MANUFACTURER)
          .extras(buildTimestampsEvent().getMap())
          .log();
    }
  }

  /**
   * Reads the reset store once per timestamp and returns the built Extras for the event's extras
   * field.
   */
  private Extras buildTimestampsEvent() {
    return new RevertToRestrictedModeEvents.RevertTimestampsEvent()
        .setNoFoaFirstDetectedTime(restrictedModeTimes.get().getNoFamilyDetectedTime())
        .setSoftRestrictedStartTime(restrictedModeTimes.get().getSoftRestrictedDetectedTime())
        .build();
  }

  private ImmutableList<String> listManagedPackages() {
    List<String> result = new ArrayList<>();
    // Probes each known first-party package by name instead of listing every installed package.
    for (String first_party_package : FirstPartyPackages.firstPartyPackages) {
      try {
        // A package that is not installed throws NameNotFoundException and is simply left out.
        PackageInfo packageInfo = packageManager.get().getPackageInfo(first_party_package, 0);
        // versionCode 1 is skipped, the same value ManagedAppScanner's isNotPlaceholderVersion
        // rejects.
        if (packageInfo.versionCode != 1) {
          result.add(packageInfo.packageName);
        }
      } catch (PackageManager.NameNotFoundException e) {
        // ignore
      }
    }
    // With no matches the list is empty, and the joined managedPackages field becomes an empty
    // string.
    return ImmutableList.copyOf(result);
  }

  private long getMillisSinceFoaDetected() {
    long no_foa_detected_time = restrictedModeTimes.get().getNoFamilyDetectedTime();
    // A stored 0 means no detection was recorded, so 0 is reported instead of the full clock
    // value; e.g. detected at 1,000 with now at 61,000 gives 60,000.
    if (no_foa_detected_time == 0) {
      return 0;
    } else {
      return clock.get().now() - no_foa_detected_time;
    }
  }

  private long getMillisSinceSoftStart() {
    long softRestrictedDetecedTime =
        restrictedModeTimes.get().getSoftRestrictedDetectedTime();

    // Same rule as above: with no soft restricted start recorded, 0 is reported.
    if (softRestrictedDetecedTime == 0) {
      return 0;
    } else {
      return clock.get().now() - softRestrictedDetecedTime;
    }
  }
}
