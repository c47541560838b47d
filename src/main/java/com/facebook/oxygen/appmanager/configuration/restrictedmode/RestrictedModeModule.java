/*
 * Binds restricted-mode objects for injection. provideRestrictedModeController fetches the change
 * logger from the injector and hands it out as a RestrictedModeEventReporter. ResourceIds gives
 * the restricted-mode binding keys names that are local to this package.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeEventReporter;

public abstract class RestrictedModeModule extends InjectionModule {

  /**
   * Returns the RestrictedModeChangeLogger instance typed as a RestrictedModeEventReporter.
   * wrapController adds nothing beyond the type.
   */
  public static final RestrictedModeEventReporter provideRestrictedModeController(InjectionContext injector,
      Object unused) {
    return wrapController(RestrictedModeChangeLogger.getInstance(injector));
  }

  /**
   * Takes the concrete logger and returns it as the reporter interface, so no cast is needed. It
   * is static and package-private, so code in this package can call it directly without going
   * through the injector.
   */
  static RestrictedModeEventReporter wrapController(RestrictedModeChangeLogger controller) {
    return controller;
  }

  /**
   * Each constant copies the BindingIds.BindingKeys value of the same name, so a lookup by either
   * constant resolves to the same binding.
   */
  public static final class ResourceIds {
    public static final int RESTRICTED_MODE_PARTNER_TYPE_POLICY =
        BindingIds.BindingKeys.RESTRICTED_MODE_PARTNER_TYPE_POLICY;

    public static final int RESTRICTED_MODE_CHANGE_LOGGER =
        BindingIds.BindingKeys.RESTRICTED_MODE_CHANGE_LOGGER;

    public static final int RESTRICTED_MODE_POLICY_STORE =
        BindingIds.BindingKeys.RESTRICTED_MODE_POLICY_STORE;

    public static final int SIM_CARD_CHECKER = BindingIds.BindingKeys.SIM_CARD_CHECKER;

    public static final int SIM_CARD_POLICY = BindingIds.BindingKeys.SIM_CARD_POLICY;

    public static final int MANUFACTURER_POLICY = BindingIds.BindingKeys.MANUFACTURER_POLICY;

    public static final int PARTNER_CONDITION = BindingIds.BindingKeys.PARTNER_CONDITION;

    public static final int PARTNER_ID_POLICY = BindingIds.BindingKeys.PARTNER_ID_POLICY;

    public static final int RESTRICTED_MODE_RESET_DETECTOR =
        BindingIds.BindingKeys.RESTRICTED_MODE_RESET_DETECTOR;

    public static final int RESTRICTED_MODE_RESET_MANAGER =
        BindingIds.BindingKeys.RESTRICTED_MODE_RESET_MANAGER;

    public static final int RESTRICTED_MODE_RESET_STORE =
        BindingIds.BindingKeys.RESTRICTED_MODE_RESET_STORE;

    public static final int REVERT_TO_RESTRICTED_MODE_ANALYTICS_LOGGER =
        BindingIds.BindingKeys.REVERT_TO_RESTRICTED_MODE_ANALYTICS_LOGGER;

    public static final int RESTRICTED_MODE_NOTIFICATION_MANAGER =
        BindingIds.BindingKeys.RESTRICTED_MODE_NOTIFICATION_MANAGER;

    public static final int PARTNER_ID_LOADER = BindingIds.BindingKeys.PARTNER_ID_LOADER;

  }
}
