/*
 * Records analytics events for Neko Direct API operations. Each public method gets an event from
 * newEvent, adds its own parameters and logs it. When the event is not sampled, newEvent returns
 * null and the method returns without logging. Every logged event carries package_name, and
 * carries session_id only when a non-null session id is passed.
 */
package com.facebook.oxygen.appmanager.nekodirect;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.nekodirect.analytics.NekoDirectEvents;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;

/**
 * Logger for Neko Direct API.
 */
public class NekoDirectLogger {
  private final Provider<AnalyticsLogger> analytics;
  private InjectionContext injectionContext;

  public static final NekoDirectLogger create(InjectionContext injector, Object value) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NekoDirectLogger(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public NekoDirectLogger(InjectionContext injector) {
    analytics = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID,
        injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Logs that an install was requested.
   */
  public void logInit(String packageName, int versionCode, Integer allowedNetwork,
      String sessionId) {
    // logInit emits installRequested. Example: logInit("pkg", 5, null, "s1") logs package_name,
    // session_id and version_code=5, with no allowed_network parameter.
    final EventBuilder event =
        newEvent(NekoDirectEvents.installRequested, packageName, sessionId);
    if (event == null) {
      return;
    }
    event.addParam("version_code", Integer.valueOf(versionCode));
    // allowed_network is omitted when null, so an absent value stays distinguishable from any
    // number.
    if (allowedNetwork != null) {
      event.addParam("allowed_network", allowedNetwork);
    }
    event.log();
  }

  /**
   * Logs that a release was fetched.
   */
  public void logDelete(ReleaseInfo releaseInfo, String sessionId) {
    // logDelete emits releaseFetched and reads releaseInfo.packageName, so releaseInfo must be
    // non-null. It adds nothing beyond package name and session id.
    final EventBuilder event =
        newEvent(NekoDirectEvents.releaseFetched, releaseInfo.packageName, sessionId);
    if (event == null) {
      return;
    }
    event.log();
  }

  /**
   * Logs that an install request was accepted.
   */
  public void logTrack(UpdateInfo updateInfo, String sessionId) {
    // logTrack emits installRequestAccepted and adds the update id boxed as a Long.
    final EventBuilder event =
        newEvent(NekoDirectEvents.installRequestAccepted, updateInfo.getPackageName(), sessionId);
    if (event == null) {
      return;
    }
    event.addParam("update_id", Long.valueOf(updateInfo.getUpdateId()));
    event.log();
  }

  /**
   * Logs that a delete was requested.
   */
  public void logStopTracking(String packageName) {
    // No session id is passed, so this event never carries session_id.
    final EventBuilder event = newEvent(NekoDirectEvents.deleteRequested, packageName, null);
    if (event == null) {
      return;
    }
    event.log();
  }

  /**
   * Logs that a cancel was requested.
   */
  public void logCancel(String packageName) {
    // Like logStopTracking, it passes no session id and adds no extra parameters.
    final EventBuilder event = newEvent(NekoDirectEvents.cancelRequested, packageName, null);
    if (event == null) {
      return;
    }
    event.log();
  }

  private EventBuilder newEvent(EventType eventName,
      String packageName, String sessionId) {
    final EventBuilder event = analytics.get().log(eventName);
    // A null return tells callers to skip the event. Every caller must check for null before
    // adding parameters or logging.
    if (!event.isSampled()) {
      // The event is not sampled.
      return null;
    }
    event.addParam("package_name", packageName);
    if (sessionId != null) {
      event.addParam("session_id", sessionId);
    }
    return event;
  }
}
