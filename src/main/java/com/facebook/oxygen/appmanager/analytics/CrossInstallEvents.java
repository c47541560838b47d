/*
 * Three event types sharing the first argument "cross_install": a dialog being shown and its two
 * outcomes. Each string is oxygen_cross_install_ plus dialog_shown, accepted or declined.
 */
package com.facebook.oxygen.appmanager.analytics;

import com.facebook.analytics2.logger.EventType;

/**
 * Cross-Install events
 */
public class CrossInstallEvents {
  public static final EventType dialogShownEvent =
      EventType.create(
          "cross_install",
          "oxygen_cross_install_dialog_shown");
  public static final EventType acceptedEvent =
      EventType.create(
          "cross_install",
          "oxygen_cross_install_accepted");
  public static final EventType declinedEvent =
      EventType.create(
          "cross_install",
          "oxygen_cross_install_declined");
}
