package com.facebook.oxygen.appmanager.ui.appinfo;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * Registers the gatekeepers for the "App Info" flow.
 */
public class AppInfoGatekeeperList implements FlagSupplier {

  /**
   * ComponentStateSynchronizer matches on this exact key, so both must change together.
   */
  public static final String APP_INFO_ACTIVITY_GATEKEEPER = "appmanager_app_info_activity_gk";
  public static final String APP_INFO_OTHERS_LIST_GATEKEEPER = "appmanager_app_info_others_list_gk";

  public static final AppInfoGatekeeperList create(
      InjectionContext injectionContext, Object factoryEntryArguments) {
    // Needs nothing from the injector.
    return new AppInfoGatekeeperList();
  }

  @Override
  public Object get() {
    // Same content as getGatekeepers, with a new list built on each call.
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(
        // Controls whether the "App Info" activity is enabled
        new FlagConfig(APP_INFO_ACTIVITY_GATEKEEPER, true),
        // Gatekeeper for the list of other apps in the "App Info" flow
        new FlagConfig(APP_INFO_OTHERS_LIST_GATEKEEPER, false));
  }
}
