package com.facebook.oxygen.appmanager.zerorating.notification;

/**
 * Event configs for the wifi upsell notification; all three share "wifi_enabled_upsell_notif" and
 * differ only in event name.
 */
public class WifiUpsellAnalytics {
  public static final com.facebook.analytics2.logger.EventConfig wifiUpsellTappedEvent =
      com.facebook.analytics2.logger.EventConfig.create(
          "wifi_enabled_upsell_notif", "oxygen_wifi_upsell_notif_tapped");
  public static final com.facebook.analytics2.logger.EventConfig wifiUpsellSwipedEvent =
      com.facebook.analytics2.logger.EventConfig.create(
          "wifi_enabled_upsell_notif", "oxygen_wifi_upsell_notif_swiped");
  public static final com.facebook.analytics2.logger.EventConfig wifiUpsellDisplayedEvent =
      com.facebook.analytics2.logger.EventConfig.create(
          "wifi_enabled_upsell_notif", "oxygen_wifi_upsell_notif_displayed");
}
