/*
 * Holds one fixed set of resources per brand: a logo, a color or drawable for the background,
 * terms and privacy URL strings, and a learn-more string. Several brands share the same terms and
 * privacy strings. Two pairs of brands share a learn-more string.
 */
package com.facebook.oxygen.appmanager.ui.preloadedapps;

import com.facebook.ResourceIds.ColorRes;
import com.facebook.ResourceIds.DrawableRes;
import com.facebook.ResourceIds.MipmapRes;
import com.facebook.ResourceIds.StringRes;

/** Config specific resource values */
public class BrandConfigs {

  public static final BrandConfig FACEBOOK =
      new BrandConfig(
          DrawableRes.login_fb_logo_large_circular,
          ColorRes.facebook_blue,
          StringRes.terms_url,
          StringRes.privacy_policy_url,
          StringRes.fb4a_learn_more);

  public static final BrandConfig FBLITE =
      new BrandConfig(
          DrawableRes.fblite_icon,
          ColorRes.facebook_gray_25,
          StringRes.terms_url,
          StringRes.privacy_policy_url,
          StringRes.fblite_learn_more);

  public static final BrandConfig MESSENGER =
      new BrandConfig(
          DrawableRes.orca_neue_logo,
          ColorRes.app_background,
          StringRes.terms_url,
          StringRes.privacy_policy_url,
          StringRes.orca_learn_more);

  /**
   * The logo comes from a mipmap resource, while the other entries use drawables.
   */
  public static final BrandConfig MLITE =
      new BrandConfig(
          MipmapRes.mlite_icon,
          ColorRes.facebook_blue_60,
          StringRes.terms_url,
          StringRes.privacy_policy_url,
          StringRes.orca_learn_more);

  /**
   * The color slot holds a drawable here, which BrandConfig's own comment allows for.
   */
  public static final BrandConfig FACEBOOK_COMPACT =
      new BrandConfig(
          DrawableRes.login_logo_small,
          DrawableRes.pma_header_gradient_bg,
          StringRes.terms_url,
          StringRes.privacy_policy_url,
          StringRes.fb4a_learn_more);

  /**
   * Also puts a drawable in the color slot, and has its own terms, privacy and learn-more strings.
   */
  public static final BrandConfig INSTAGRAM =
      new BrandConfig(
          DrawableRes.ig_logo,
          DrawableRes.ig_header_gradient_bg,
          StringRes.ig_tos_url,
          StringRes.ig_privacy_url,
          StringRes.ig_learn_more);

  public static final BrandConfig INSTAGRAM_LITE =
      new BrandConfig(
          DrawableRes.ig_new_logo,
          ColorRes.app_background,
          StringRes.iglite_tos_url,
          StringRes.iglite_privacy_url,
          StringRes.iglite_learn_more);

  /**
   * The only entry without a learn-more string. It passes 0, which Android never uses as a valid
   * resource id, so callers can test for it.
   */
  public static final BrandConfig WHATSAPP =
      new BrandConfig(
          DrawableRes.whatsapp_notification_icon,
          ColorRes.whatsapp_green,
          StringRes.wa_tos_url,
          StringRes.wa_privacy_url,
          0);
}
