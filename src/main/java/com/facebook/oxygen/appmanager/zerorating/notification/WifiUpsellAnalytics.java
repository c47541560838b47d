/*
 * Defines three analytics event types for the wifi upsell notification, one each for tapped,
 * swiped and displayed, all under "wifi_enabled_upsell_notif"; ZeroRatingNotifier logs the
 * displayed event.
 */
package com.facebook.oxygen.appmanager.zerorating.notification;

public class WifiUpsellAnalytics {
  public static final com.facebook.analytics2.logger.EventType wifiUpsellTappedEvent =
      com.facebook.analytics2.logger.EventType.create(
          "wifi_enabled_upsell_notif", "oxygen_wifi_upsell_notif_tapped");
  public static final com.facebook.analytics2.logger.EventType wifiUpsellSwipedEvent =
      com.facebook.analytics2.logger.EventType.create(
          "wifi_enabled_upsell_notif", "oxygen_wifi_upsell_notif_swiped");
  public static final com.facebook.analytics2.logger.EventType wifiUpsellDisplayedEvent =
      com.facebook.analytics2.logger.EventType.create(
          "wifi_enabled_upsell_notif", "oxygen_wifi_upsell_notif_displayed");
}
