/*
 * Analytics event types for the web install flow. Each is created once as a static constant under
 * the webinstall category. The last uses a different name prefix from the other four.
 */
package com.facebook.oxygen.appmanager.webinstall;

import com.facebook.analytics2.logger.EventType;

public class WebInstallAnalyticsEvents {
  public static final EventType onCreateEvent =
      EventType.create("webinstall", "appmanager_webinstall_on_create");

  public static final EventType openInstalledAppEvent =
      EventType.create("webinstall", "appmanager_webinstall_open_installed_app");

  public static final EventType openThirdPartyFlowEvent =
      EventType.create("webinstall", "appmanager_webinstall_open_third_party_flow");

  public static final EventType openFallbackUrlEvent =
      EventType.create("webinstall", "appmanager_webinstall_open_fallback_url");

  public static final EventType tosShownEvent =
      EventType.create("webinstall", "oxygen_ui_webinstall_on_tos_shown");
}
