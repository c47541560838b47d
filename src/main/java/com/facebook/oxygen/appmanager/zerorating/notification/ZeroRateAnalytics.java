/*
 * Defines three analytics event types for the zero rating upsell notification, one each for
 * tapped, swiped and displayed, all under "zero_rated_notif"; ZeroRatingNotifier logs the
 * displayed event.
 */
package com.facebook.oxygen.appmanager.zerorating.notification;

public class ZeroRateAnalytics {
  public static final com.facebook.analytics2.logger.EventType zeroRateTappedEvent =
      com.facebook.analytics2.logger.EventType.create(
          "zero_rated_notif", "oxygen_zero_rate_upsell_notif_tapped");
  public static final com.facebook.analytics2.logger.EventType zeroRateSwipedEvent =
      com.facebook.analytics2.logger.EventType.create(
          "zero_rated_notif", "oxygen_zero_rate_upsell_notif_swiped");
  public static final com.facebook.analytics2.logger.EventType zeroRateDisplayedEvent =
      com.facebook.analytics2.logger.EventType.create(
          "zero_rated_notif", "oxygen_zero_rate_upsell_notif_displayed");
}
