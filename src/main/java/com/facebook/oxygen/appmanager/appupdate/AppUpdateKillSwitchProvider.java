/*
 * Declares one kill-switch flag for the app update provider to the flag system; get() returns the
 * same list that getFlags() builds, so both entry points report the identical flag set.
 */
package com.facebook.oxygen.appmanager.appupdate;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class AppUpdateKillSwitchProvider implements FlagSupplier {

  static String killSwitchName = "appmanager_app_update_provider_kill_switch";

  /**
   * Factory used by the injector; both arguments are ignored and each call returns a new instance
   * with no state.
   */
  public static final AppUpdateKillSwitchProvider create(
      InjectionContext context, Object obj) {
    return new AppUpdateKillSwitchProvider();
  }

  AppUpdateKillSwitchProvider() {}

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(new FlagConfig(killSwitchName, false));
  }

  @Override
  public Object get() {
    return getFlags();
  }
}
