package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorLike;
import com.facebook.inject.ModuleBase;
import com.facebook.oxygen.common.restrictedmode.logging.RestrictedModeLogger;

public abstract class RestrictedModeModule extends ModuleBase {

  /**
   * Returns the RestrictedModeChangeLogger instance typed as a RestrictedModeLogger.
   * wrapController adds nothing beyond the type.
   */
  public static final RestrictedModeLogger provideRestrictedModeController(InjectorLike injector,
      Object unused) {
    return wrapController(RestrictedModeChangeLogger.getInstance(injector));
  }

  static RestrictedModeLogger wrapController(RestrictedModeChangeLogger controller) {
    return controller;
  }

  /**
   * Each id equals its BindingIds key, so either constant resolves the same binding.
   */
  public static final class ResourceIds {
    public static final int RESTRICTED_MODE_PARTNER_TYPE_POLICY =
        BindingIds.Keys.RESTRICTED_MODE_PARTNER_TYPE_POLICY;

    public static final int RESTRICTED_MODE_CHANGE_LOGGER =
        BindingIds.Keys.RESTRICTED_MODE_CHANGE_LOGGER;

    public static final int RESTRICTED_MODE_POLICY_STORE =
        BindingIds.Keys.RESTRICTED_MODE_POLICY_STORE;

    public static final int SIM_CARD_CHECKER = BindingIds.Keys.SIM_CARD_CHECKER;

    public static final int SIM_CARD_POLICY = BindingIds.Keys.SIM_CARD_POLICY;

    public static final int MANUFACTURER_POLICY = BindingIds.Keys.MANUFACTURER_POLICY;

    public static final int PARTNER_CONDITION = BindingIds.Keys.PARTNER_CONDITION;

    public static final int PARTNER_ID_POLICY = BindingIds.Keys.PARTNER_ID_POLICY;

    public static final int RESTRICTED_MODE_RESET_DETECTOR =
        BindingIds.Keys.RESTRICTED_MODE_RESET_DETECTOR;

    public static final int RESTRICTED_MODE_RESET_MANAGER =
        BindingIds.Keys.RESTRICTED_MODE_RESET_MANAGER;

    public static final int RESTRICTED_MODE_RESET_STORE =
        BindingIds.Keys.RESTRICTED_MODE_RESET_STORE;

    public static final int REVERT_TO_RESTRICTED_MODE_ANALYTICS_LOGGER =
        BindingIds.Keys.REVERT_TO_RESTRICTED_MODE_ANALYTICS_LOGGER;

    public static final int RESTRICTED_MODE_NOTIFICATION_MANAGER =
        BindingIds.Keys.RESTRICTED_MODE_NOTIFICATION_MANAGER;

    public static final int PARTNER_ID_LOADER = BindingIds.Keys.PARTNER_ID_LOADER;

  }
}
