/*
 * Supplies the zero rating flag list, which holds five named flags that each default to false, and
 * returns it from both get and getFlags.
 */
package com.facebook.oxygen.appmanager.zerorating.config;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/** Default values of the zero rating flags. */
public class ZeroRatingExperimentParams implements FlagSupplier {

  public static final ZeroRatingExperimentParams create(
      InjectionContext requestContext, Object dummy) {
    return new ZeroRatingExperimentParams();
  }

  /**
   * Delegates to getFlags, so both methods return equal lists.
   */
  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // Builds a new list on each call; ZeroRateUpsellNotificationFactory reads the
    // appmanager_zero_rating_install_alt_notif_text flag to pick its body text.
    return ImmutableList.of(
        new FlagConfig("appmanager_zero_rating_install", false),
        new FlagConfig("appmanager_zero_rating_install_show_notifs", false),
        new FlagConfig("appmanager_zero_rating_install_alt_appdetail_text", false),
        new FlagConfig("appmanager_zero_rating_install_alt_notif_text", false),
        new FlagConfig("appmanager_wifi_install_show_notif", false));
  }
}
