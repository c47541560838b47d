/*
 * Holds the early-TOS analytics events for tapping a link in the text and for canceling with the
 * device back button.
 */
package com.facebook.oxygen.appmanager.ui.earlytos;

import com.facebook.analytics2.logger.EventType;

public class EarlyTosEvents {

  public static final EventType NAVIGATED_TO_LINK_EVENT = EventType.create("early_tos", "oxygen_early_tos_navigated_to_link");
  public static final EventType CANCELED_BACK_EVENT = EventType.create("early_tos", "oxygen_early_tos_canceled_device_back");
}
