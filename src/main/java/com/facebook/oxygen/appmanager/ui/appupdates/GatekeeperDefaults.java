package com.facebook.oxygen.appmanager.ui.appupdates;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
  * The GatekeeperDefaults class provides a list of default gatekeepers and their
  * initial value for the app updates activities.
  */
public class GatekeeperDefaults implements FlagSupplier {

  /**
   * Both arguments are ignored, and every call returns a new instance.
   */
  public static final GatekeeperDefaults create(
      InjectionContext injectionContext2, Object obj) {
    return new GatekeeperDefaults();
  }

  public GatekeeperDefaults() {}

  /**
   * Returns the same list as getGatekeeperList.
   */
  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // Each entry is the gatekeeper name, followed by its default enabled state.
    return ImmutableList.of(
        new FlagConfig("appmanager_installed_apps_activity_gk", false),
        new FlagConfig("appmanager_app_update_settings_activity_gk", false));
  }
}
