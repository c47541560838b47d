/*
 * Records an auto-revert analytics event through a structured logger, adding app version and build
 * details, restricted-mode status and the device model, brand and manufacturer. Each dependency is
 * resolved lazily from the injector registry, so it is fetched only when logEvent reaches it.
 * Nested enums name the event, the kind of entity involved and what the numeric count means.
 */
package com.facebook.oxygen.appmanager.autorevert.common;

import android.os.Build;

import com.facebook.analytics.structuredlogger.base.StructuredLogger;
import com.facebook.analytics.structuredlogger.events.AutoRevertEvent;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.info.AppInfoProvider;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.state.StateBundle;
import com.facebook.bindings.BindingIds;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class AutoRevertAnalyticsLogger {

  private final Lazy<StructuredLogger> mStructuredLoggerProvider =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.STRUCTURED_LOGGER_ID);
  private final Lazy<AppInfoProvider> mAppManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_INFO_PROVIDER);
  private final Lazy<RestrictedModeController> mRestrictedModeInfo =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER);

  /**
   * Injection factory: its arguments are ignored, and each call returns a new instance.
   */
  public static final AutoRevertAnalyticsLogger create(
      final int identifier, final InjectionContext injector, final Object obj) {
    return new AutoRevertAnalyticsLogger();
  }

  /** Logs any auto-revert related events */
  public void logEvent(
      final AutoRevertEvents.EventType event_type,
      final AutoRevertEvents.RevertableType revertable_type,
      final long entity_count,
      final AutoRevertEvents.CountType count_type,
      final StateBundle stateBundle,
      final StateBundle stash_list,
      final StateBundle state_counters) {

    // A new event is built on every call, and an unsampled event returns before the app info
    // provider and restricted-mode controller are touched.
    AutoRevertEvent logger = AutoRevertEvent.Factory.create(mStructuredLoggerProvider.get());
    if (!logger.isSampled()) {
      return;
    }
    final AppInfoProvider.AppInfo appInfo = mAppManager.get().getAppInfo();
    // The event and revertable types are logged by enum name, while the count type uses its
    // lowercase text, so DAYS_SINCE_UPDATE is sent as days_since_update; each null state bundle is
    // logged as null rather than serialized.
    logger
        .setEventType(event_type.name())
        .setRevertableType(revertable_type.name())
        .setEntityCount(entity_count)
        .setCountType(count_type.text)
        .setAppVersionName(appInfo.versionName)
        .setAppVersionCode(appInfo.versionCode)
        .setAppBuildType(appInfo.buildType)
        .setAppReleaseChannel(appInfo.releaseChannel)
        .setIsRestrictedMode(mRestrictedModeInfo.get().isRestricted())
        .setDeviceModel(Build.MODEL)
        .setDeviceBrand(Build.BRAND)
        .setDeviceManufacturer(Build.MANUFACTURER)
        .setStateBundle(stateBundle != null ? stateBundle.serialize() : null)
        .setStashList(stash_list != null ? stash_list.serialize() : null)
        .setStateCounters(state_counters != null ? state_counters.serialize() : null)
        .log();
  }

  /**
   * Groups the enums that callers pass to logEvent.
   */
  public static class AutoRevertEvents {

    public enum EventType {
      FRESHNESS,
      AUTO_REVERT_SKIP,
      AUTO_REVERT_CONTINUE,
      AUTO_REVERTED,
    }

    /** Indicates the type of revertable entity */
    public enum RevertableType {
      GKs,
      QEs,
      MCs,
    }

    /** Indicates the meaning behind the entity_count. */
    public enum CountType {
      DAYS_SINCE_UPDATE("days_since_update"),
      FETCH_FAILED_ATTEMPTS("fetch_failed_attempts"),
      LATELY_UPDATED("lately_updated"),
      NOT_MANY_FAILURES("not_many_failures"),
      FETCH_RETRY_SUCCESSFUL("fetch_retry_successful"),
      DRY_RUN("dry_run"),
      AUTO_REVERTING("auto_reverting");

      /**
       * Value sent as the count type field of a logged event.
       */
      public final String text;

      CountType(final String text) {
        this.text = text;
      }
    }
  }
}
