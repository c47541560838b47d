/*
 * Sends notification analytics events through the shared analytics logger. Each public method
 * picks one event type from NotificationEvents and forwards to logEvent. logEvent attaches the
 * package name, tag and an integer, then any extra parameters, but only when the event is sampled.
 * logInstallResult builds its own extras from two booleans plus four optional strings.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/** Handles sending logs for notification events */
public class NotificationLogger {

  /**
   * The scope is always exited in finally, even if construction throws.
   */
  public static final NotificationLogger create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NotificationLogger(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public NotificationLogger(InjectionContext injector) {
    // The child context is made before the provider lookup that uses it.
    this.injectionContext = new InjectionContext(0, injector);
    this.analyticsLoggerProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
  }

  public void logUpdating(
      String packageName,
      String title,
      int updateProgress,
      Map<String, String> extraParams) {
    // The progress value is sent in the notif_id parameter, because logEvent has only one integer
    // slot.
    logEvent(
        NotificationEvents.updatingEvent, packageName, title, updateProgress, extraParams);
  }

  public void logProgress(
      String packageName,
      String title,
      int notificationId) {
    // No extra parameters are sent; logEvent skips the null map.
    logEvent(
        NotificationEvents.progressEvent, packageName, title, notificationId, null);
  }

  public void logInstallResult(
      String packageName,
      String title,
      int notificationId,
      boolean isSuccess,
      boolean isUpdate,
      String isZROnLaunch,
      String isManual,
      String importance,
      String isClick) {
    // Booleans are sent as "true" or "false". The four strings are added only when non-null, which
    // is required because ImmutableMap rejects null values. Absent fields are omitted rather than
    // sent empty.
    ImmutableMap.Builder<String, String> paramBuilder = ImmutableMap.builder();
    paramBuilder.put("install_success", Boolean.toString(isSuccess));
    paramBuilder.put("is_update", Boolean.toString(isUpdate));
    if (isZROnLaunch != null) {
      paramBuilder.put("notif_is_zr", isZROnLaunch);
    }
    if (isManual != null) {
      paramBuilder.put("notif_is_manual", isManual);
    }
    if (importance != null) {
      paramBuilder.put("notif_importance", importance);
    }
    if (isClick != null) {
      paramBuilder.put("is_click", isClick);
    }

    logEvent(
        NotificationEvents.installResultEvent,
        packageName,
        title,
        notificationId,
        paramBuilder.build());
  }

  public void logUpdated(
      String packageName,
      String title,
      int notificationId,
      Map<String, String> extraParams) {
    logEvent(
        NotificationEvents.updatedEvent, packageName, title, notificationId, extraParams);
  }

  public void logApproval(
      String packageName,
      String title,
      int notificationId,
      Map<String, String> extraParams) {
    logEvent(
        NotificationEvents.approvalEvent, packageName, title, notificationId, extraParams);
  }

  private void logEvent(
      EventType analyticsEvent,
      String packageName,
      String title,
      int notificationId,
      Map<String, String> extraParams) {
    EventBuilder mqlAnalyticsLogger = analyticsLoggerProvider.get().log(analyticsEvent);
    // An unsampled event returns before any parameter is added.
    if (mqlAnalyticsLogger.isSampled()) {
      mqlAnalyticsLogger.addParam("package_name", packageName);
      // The title argument is reported under the notif_tag key.
      mqlAnalyticsLogger.addParam("notif_tag", title);
      mqlAnalyticsLogger.addParam("notif_id", notificationId);
      if (extraParams != null) {
        // Extra parameters are added after the three fixed ones.
        for (Map.Entry<String, String> entry : extraParams.entrySet()) {
          mqlAnalyticsLogger.addParam(entry.getKey(), entry.getValue());
        }
      }
      mqlAnalyticsLogger.log();
    }
  }

  private final Provider<AnalyticsLogger> analyticsLoggerProvider;
  private InjectionContext injectionContext;
}
