package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.facebook.analytics2.logger.AnalyticsLoggerEntry;
import com.facebook.analytics2.logger.AnalyticsLoggerEvent;
import com.facebook.bindings.core.BindingIds;
import com.facebook.bindings.core.ProviderLookup;
import com.facebook.crudolib.params.StatsListBuilder;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionScope;
import com.facebook.inject.Injector;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.logging.RestrictedModeChangeReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs restricted mode change requests, reset decisions and missing managed apps.
 */
public class RestrictedModeChangeLogger implements RestrictedModeChangeReporter {

  /**
   * Event definitions used by RestrictedModeChangeLogger.
   */
  private static class EventNames {
    /**
     * Created without the flag that the other two events pass as true.
     */
    private static final AnalyticsLoggerEvent changeRequestEvent =
        AnalyticsLoggerEvent.create("restricted_mode", "oxygen_restricted_mode_change_request");

    private static final AnalyticsLoggerEvent resetDecisionEvent =
        AnalyticsLoggerEvent.createWithFlag(
            "restricted_mode", "oxygen_restricted_mode_reset_decision",
            true
        );

    private static final AnalyticsLoggerEvent noManagedAppsEvent =
        AnalyticsLoggerEvent.createWithFlag(
            "restricted_mode",
            "oxygen_restricted_mode_reset_no_managed_apps",
            true
        );
  }

  private final Lazy<AnalyticsLogger> analyticsProvider;
  private InjectionScope $injectionScope;

  /**
   * Resolves the instance bound to CHANGE_LOGGER_ID through the provider lookup instead of
   * constructing a new one.
   */
  public static final RestrictedModeChangeLogger getInstance(Injector injector) {
    return (RestrictedModeChangeLogger)
        ProviderLookup.lookup(RestrictedModeModule.ResourceIds.CHANGE_LOGGER_ID, injector, null);
  }

  /**
   * Creates an instance within the given injector's context.
   */
  public static final RestrictedModeChangeLogger newInstance(Injector injector, Object unused) {
    try {
      InjectionContext.enter(injector);
      return new RestrictedModeChangeLogger(injector);
    } finally {
      InjectionContext.exit();
    }
  }

  public RestrictedModeChangeLogger(Injector $injectionContext) {
    this.analyticsProvider = InjectionContext.lazy(BindingIds.ANALYTICS_PROVIDER_ID, $injectionScope);
    this.$injectionScope = new InjectionScope(0, $injectionContext);
  }

  /**
   * Logs a restricted mode change request
   *
   * @param subsystem  The subsystem that requested the mode change
   * @param changeArg  The string that was generated to describe the change
   * @param changeType The type of change requested
   */
  @Override
  public void logChange(
      String subsystem,
      String changeArg,
      RestrictedModeChangeType changeType) {
    // Ignore NONE since it's not really a "change"
    if (changeType == RestrictedModeChangeType.NONE) {
      return;
    }

    AnalyticsLoggerEntry event = analyticsProvider.get().createEvent(EventNames.changeRequestEvent);
    if (event.isSampled()) {
      event.addString("change_type", changeType.toString());
      // True only for MODE_DISABLED; every other change type logs false.
      event.addValue("changed", changeType == RestrictedModeChangeType.MODE_DISABLED);
      event.addString("subsystem", subsystem);
      event.addString("reason", changeArg);
      event.log();
    }
  }

  /**
   * Logs the decision that was made in regards to a reset detection.
   *
   * @param decision The decisions made regarding the reset
   * @param skipped  The reason why a reset was skipped, if any
   */
  public void logReset(RestrictedModeResetDetector.ResetDecision decision, String skipped) {
    AnalyticsLoggerEntry event = analyticsProvider.get().createEvent(EventNames.resetDecisionEvent);
    if (event.isSampled()) {
      event.addValue("should_reset", decision.shouldReset);
      event.addValue("last_reset_time", decision.lastResetTime);
      // With no descriptions the reset_descriptions list is left out entirely rather than logged
      // empty.
      if (!decision.descriptions.isEmpty()) {
        StatsListBuilder descriptions = event.params().addList("reset_descriptions");
        for (String description : decision.descriptions) {
          descriptions.add(description);
        }
      }

      // Always added, whatever skipped holds.
      event.addString("reset_skipped_reason", skipped);
      event.log();
    }
  }

  public void logNoManagedApps(List<PackageInfo> managedInstalledApps, long detectionTime) {
    AnalyticsLoggerEntry event = analyticsProvider.get().createEvent(EventNames.noManagedAppsEvent);
    if (event.isSampled()) {
      // The caller's value is written unchanged under this key.
      event.addValue("time_since_no_managed_apps_detected", detectionTime);

      List<String> managedPackageNames = new ArrayList<>();
      for (PackageInfo installedApp : managedInstalledApps) {
        managedPackageNames.add(installedApp.packageName);
      }
      // An empty list logs an empty string.
      event.addString("current_managed_apps", TextUtils.join(", ", managedPackageNames));
      event.log();
    }
  }
}
