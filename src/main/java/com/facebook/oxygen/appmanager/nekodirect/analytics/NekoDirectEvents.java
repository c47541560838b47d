package com.facebook.oxygen.appmanager.nekodirect.analytics;

import com.facebook.analytics2.logger.AnalyticsEvent;

/**
 * Analytics events for neko direct operations. Every event uses the neko_direct_service module, so
 * only the event name tells them apart.
 */
public class NekoDirectEvents {
  public static final AnalyticsEvent cancelRequested =
      AnalyticsEvent.create("neko_direct_service", "oxygen_neko_direct_cancel_requested");

  public static final AnalyticsEvent deleteRequested =
      AnalyticsEvent.create("neko_direct_service", "oxygen_neko_direct_delete_requested");

  public static final AnalyticsEvent installRequestAccepted =
      AnalyticsEvent.create("neko_direct_service", "oxygen_neko_direct_install_request_accepted");

  public static final AnalyticsEvent releaseFetched =
      AnalyticsEvent.create("neko_direct_service", "oxygen_neko_direct_release_fetched");

  public static final AnalyticsEvent installRequested =
      AnalyticsEvent.create("neko_direct_service", "oxygen_neko_direct_install_requested");
}
