package com.facebook.oxygen.appmanager.analytics;

import com.facebook.analytics2.logger.d;

/**
 * Cross-Install events
 */
public class CrossInstallEvents {
  /**
   * All three constants share the first argument "cross_install"; only the second string differs.
   */
  public static final d dialogShownEvent =
      d.a(
          "cross_install",
          "oxygen_cross_install_dialog_shown");
  public static final d acceptedEvent =
      d.a(
          "cross_install",
          "oxygen_cross_install_accepted");
  public static final d declinedEvent =
      d.a(
          "cross_install",
          "oxygen_cross_install_declined");
}
