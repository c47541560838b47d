/*
 * Logs download-queue events (enqueue, dequeue, inconsistent, expired) as sampled structured
 * events enriched with installed app versions, restricted-mode state and device model, brand and
 * manufacturer. The constructor sets up its dependencies as lazy providers, and createInstance
 * wraps construction in an injector scope that is exited even if construction throws. Callers pass
 * counts and optional extras, built with the nested Params builder, to logQueueEvent.
 */
package com.facebook.oxygen.appmanager.update.analytics;

import android.os.Build;

import com.facebook.analytics.structuredlogger.base.StructuredLogger;
import com.facebook.analytics.structuredlogger.events.DownloadQueueStructuredEvent;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.InstalledAppVersions;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.extras.ExtrasBuilder;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;

public class DownloadQueueAnalyticsLogger {
  public static class DownloadQueueEvents {
    public enum EventType {
      ENQUEUE,
      DEQUEUE,
      INCONSISTENT,
      EXPIRED
    }

    /**
     * Each setter writes one key into the extras map that logQueueEvent later sends as params, and
     * returns this so calls can be chained.
     */
    public static class Params extends ExtrasBuilder {
      public Params setPackageName(String packageName) {
        put("package_name", packageName);
        return this;
      }

      public Params setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        putInt("max_concurrent_downloads", maxConcurrentDownloads);
        return this;
      }
    }
  }

  private final Provider<StructuredLogger> structuredLogger;
  private final Provider<InstalledAppVersions> updateInfoSource;
  private final Provider<RestrictedModeController> restrictedMode;
  private InjectionContext injectionContext;

  /**
   * enterScope and exitScope bracket the constructor; the finally block makes exitScope run even
   * if construction throws.
   */
  public static final DownloadQueueAnalyticsLogger createInstance(
      InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new DownloadQueueAnalyticsLogger(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public DownloadQueueAnalyticsLogger(InjectionContext injector) {
    // injectionContext is not yet assigned when the providers are requested.
    this.structuredLogger =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.STRUCTURED_LOGGER_ID, injectionContext);
    this.updateInfoSource = InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALLED_APP_VERSIONS);
    this.restrictedMode =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Logs a download queue event.
   */
  public void logQueueEvent(
      DownloadQueueEvents.EventType eventType,
      long presetUpdateId,
      Long queuedCount,
      Long failedCount,
      Long runningCount,
      Extras params) {
    // The event is created and checked for sampling before any other provider is resolved, so
    // unsampled calls never touch the version source or the restricted-mode controller.
    DownloadQueueStructuredEvent event =
        DownloadQueueStructuredEvent.Factory.create(structuredLogger.get());
    if (!event.isSampled()) {
      return;
    }

    // One snapshot supplies all four version fields, so they come from a single getVersions call.
    InstalledAppVersions.VersionSnapshot versions = updateInfoSource.get().getVersions();

    // The boxed Long counts may be null and are passed through unchanged; params is null-checked
    // because callers may omit extras and getMap would otherwise be called on null.
    event
        .eventType(eventType.name())
        .presetUpdateId(presetUpdateId)
        .queuedCount(queuedCount)
        .failedCount(failedCount)
        .runningCount(runningCount)
        .amVersionCode(versions.amVersionCode)
        .amVersionName(versions.amVersionName)
        .inVersionCode(versions.inVersionCode)
        .inVersionName(versions.inVersionName)
        .restrictedMode(Boolean.valueOf(restrictedMode.get().isRestricted()))
        .model(Build.MODEL)
        .brand(Build.BRAND)
        .manufacturer(Build.MANUFACTURER)
        .params(params != null ? params.getMap() : null)
        .log();
  }
}
