package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.crudolib.params.StatsListBuilder;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeEventReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs restricted mode change requests, reset decisions and missing managed apps.
 */
public class RestrictedModeChangeLogger implements RestrictedModeEventReporter {

  /**
   * Event definitions used by RestrictedModeChangeLogger.
   */
  private static class EventNames {
    /**
     * Created without the flag that the other two events pass as true.
     */
    private static final EventType changeRequestEvent =
        EventType.create("restricted_mode", "oxygen_restricted_mode_change_request");

    private static final EventType resetDecisionEvent =
        EventType.create(
            "restricted_mode", "oxygen_restricted_mode_reset_decision",
            true
        );

    private static final EventType noManagedAppsEvent =
        EventType.create(
            "restricted_mode",
            "oxygen_restricted_mode_reset_no_managed_apps",
            true
        );
  }

  private final Lazy<AnalyticsLogger> analyticsProvider;
  private InjectionContext $injectionScope;

  /**
   * Resolves the instance bound to CHANGE_LOGGER_ID through the provider lookup instead of
   * constructing a new one.
   */
  public static final RestrictedModeChangeLogger getInstance(InjectionContext injector) {
    return (RestrictedModeChangeLogger)
        InjectorRegistry.getInstance(RestrictedModeModule.ResourceIds.RESTRICTED_MODE_CHANGE_LOGGER, injector, null);
  }

  /**
   * Creates an instance within the given injector's context.
   */
  public static final RestrictedModeChangeLogger newInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new RestrictedModeChangeLogger(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public RestrictedModeChangeLogger(InjectionContext $injectionContext) {
    this.analyticsProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, $injectionScope);
    this.$injectionScope = new InjectionContext(0, $injectionContext);
  }

  /**
   * Logs a restricted mode change request
   *
   * @param subsystem  The subsystem that requested the mode change
   * @param changeArg  The string that was generated to describe the change
   * @param changeType The type of change requested
   */
  @Override
  public void logEvent(
      String subsystem,
      String changeArg,
      RestrictedModeChangeType changeType) {
    // Ignore NONE since it's not really a "change"
    if (changeType == RestrictedModeChangeType.NONE) {
      return;
    }

    EventBuilder event = analyticsProvider.get().log(EventNames.changeRequestEvent);
    if (event.isSampled()) {
      event.addParam("change_type", changeType.toString());
      // True only for MODE_DISABLED; every other change type logs false.
      event.addParam("changed", changeType == RestrictedModeChangeType.MODE_DISABLED);
      event.addParam("subsystem", subsystem);
      event.addParam("reason", changeArg);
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
    EventBuilder event = analyticsProvider.get().log(EventNames.resetDecisionEvent);
    if (event.isSampled()) {
      event.addParam("should_reset", decision.shouldReset);
      event.addParam("last_reset_time", decision.lastResetTime);
      // With no descriptions the reset_descriptions list is left out entirely rather than logged
      // empty.
      if (!decision.descriptions.isEmpty()) {
        StatsListBuilder descriptions = event.getParams().addList("reset_descriptions");
        for (String description : decision.descriptions) {
          descriptions.add(description);
        }
      }

      // Always added, whatever skipped holds.
      event.addParam("reset_skipped_reason", skipped);
      event.log();
    }
  }

  public void logNoManagedApps(List<PackageInfo> managedInstalledApps, long detectionTime) {
    EventBuilder event = analyticsProvider.get().log(EventNames.noManagedAppsEvent);
    if (event.isSampled()) {
      // The caller's value is written unchanged under this key.
      event.addParam("time_since_no_managed_apps_detected", detectionTime);

      List<String> managedPackageNames = new ArrayList<>();
      for (PackageInfo installedApp : managedInstalledApps) {
        managedPackageNames.add(installedApp.packageName);
      }
      // An empty list logs an empty string.
      event.addParam("current_managed_apps", TextUtils.join(", ", managedPackageNames));
      event.log();
    }
  }
}
