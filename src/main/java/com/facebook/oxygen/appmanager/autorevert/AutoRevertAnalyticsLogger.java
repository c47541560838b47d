/*
 * Builds and sends one structured analytics event per call describing auto-revert activity. It
 * attaches the installed versions, the restricted-mode state and the device's model, brand and
 * manufacturer. The constructor only resolves providers for the logger, the version snapshot and
 * the restricted-mode controller, and logEvent queries each of them, so their values are read when
 * an event is logged. The nested enums fix the event, revertable and count kinds that callers pass
 * in, and CountType carries the text that is actually written.
 */
package com.facebook.oxygen.appmanager.autorevert;

import android.os.Build;

import com.facebook.analytics.structuredlogger.appmanager.AutoRevertEventLogger;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.InstalledAppVersions;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;

public class AutoRevertAnalyticsLogger {
  private final Provider<StructuredLogger> structuredLogger;
  private final Provider<InstalledAppVersions> appManagerInfo;
  private final Provider<RestrictedModeController> restrictedMode;
  private InjectionContext injectionContext;

  /**
   * Injector factory: it enters the given scope around construction and exits it in finally, even
   * if the constructor throws; obj is ignored.
   */
  public static final AutoRevertAnalyticsLogger create(InjectionContext injectionContext2,
      Object obj) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new AutoRevertAnalyticsLogger(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public AutoRevertAnalyticsLogger(InjectionContext context) {
    // The child context is created before any provider is requested, and all three providers are
    // resolved against it.
    injectionContext = new InjectionContext(0, context);
    Provider<StructuredLogger> loggerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.STRUCTURED_LOGGER_ID, injectionContext);
    Provider<InstalledAppVersions> versionsProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLED_APP_VERSIONS, injectionContext);
    Provider<RestrictedModeController> restrictedModeProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionContext);
    this.structuredLogger = loggerProvider;
    this.appManagerInfo = versionsProvider;
    this.restrictedMode = restrictedModeProvider;
  }

  /**
   * count only means something together with countType, e.g. FRESHNESS with DAYS_SINCE_UPDATE;
   * each of the three Extras may be null, and a null map is then logged in its place.
   */
  public void logEvent(AutoRevertEvents.EventType eventType, AutoRevertEvents.RevertableType revertableType, long count, AutoRevertEvents.CountType countType, Extras firstExtras, Extras secondExtras, Extras thirdExtras) {
    AutoRevertEventLogger log = AutoRevertEventLogger.Factory.create(this.structuredLogger.get());
    // Versions and restricted mode are fetched only for sampled events, so an unsampled call costs
    // just the creation of the event logger.
    if (log.isSampled()) {
      InstalledAppVersions.VersionSnapshot versions = this.appManagerInfo.get().getVersions();
      log.setEventType(eventType.name())
          .setRevertableType(revertableType.name())
          .setCount(count)
          .setCountType(countType.text)
          .setAmVersionCode(versions.amVersionCode)
          .setAmVersionName(versions.amVersionName)
          .setInVersionCode(versions.inVersionCode)
          .setInVersionName(versions.inVersionName)
          .setIsRestrictedMode(this.restrictedMode.get().isRestricted())
          .setDeviceModel(Build.MODEL)
          .setDeviceBrand(Build.BRAND)
          .setDeviceManufacturer(Build.MANUFACTURER)
          .setFirstExtras(firstExtras != null ? firstExtras.getMap() : null)
          .setSecondExtras(secondExtras != null ? secondExtras.getMap() : null)
          .setThirdExtras(thirdExtras != null ? thirdExtras.getMap() : null)
          .log();
    }
  }

  public static class AutoRevertEvents {
    public enum EventType {
      FRESHNESS,
      SNAPSHOT_SAVED,
      STALENESS_THRESHOLD_PASSED,
      UPDATE_RETRY,
      RETRY_THRESHOLD_PASSED,
      AUTO_REVERTED
    }

    public enum RevertableType {
      GKs,
      QEs;
    }

    public enum CountType {
      DAYS_SINCE_UPDATE("days_since_update"),
      SAVED_SNAPSHOTS("saved_snapshots"),
      STALENESS_THRESHOLD("staleness_threshold_in_days"),
      RETRIES("retry_number");

      /**
       * Written to the log instead of name(), e.g. RETRIES is logged as retry_number.
       */
      public final String text;
      CountType(String text) {
        this.text = text;
      }
    }
  }
}
