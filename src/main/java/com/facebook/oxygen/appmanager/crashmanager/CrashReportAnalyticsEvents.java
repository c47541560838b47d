/*
 * Defines three analytics event types, all in the error_reporter category, that
 * CrashReportManagerActivity chooses between by report type: battery, ANR and crash.
 */
package com.facebook.oxygen.appmanager.crashmanager;

import com.facebook.analytics2.logger.EventType;

public class CrashReportAnalyticsEvents {

  public static final EventType batteryEvent = EventType.create("error_reporter",
      "oxygen_error_managed_app_battery");
  public static final EventType anrEvent = EventType.create("error_reporter",
      "oxygen_error_managed_app_anr");
  public static final EventType crashEvent = EventType.create("error_reporter",
      "oxygen_error_managed_app_crashed");
}
