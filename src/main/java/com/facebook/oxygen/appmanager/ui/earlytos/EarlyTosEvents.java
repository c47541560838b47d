package com.facebook.oxygen.appmanager.ui.earlytos;

import com.facebook.analytics2.logger.AnalyticsEvent;

/**
 * Analytics events in the "early_tos" module, logged through EarlyTosController.logEvent.
 */
public class EarlyTosEvents {

  public static final AnalyticsEvent NAVIGATED_TO_LINK_EVENT = AnalyticsEvent.create("early_tos", "oxygen_early_tos_navigated_to_link");
  public static final AnalyticsEvent CANCELED_BACK_EVENT = AnalyticsEvent.create("early_tos", "oxygen_early_tos_canceled_device_back");
}
