/*
 * Supplies the three restricted-mode gatekeeper flags, each defaulting to false. get() and
 * getFlags() both return a freshly built list of them, and getInstance ignores its arguments and
 * builds a new provider on every call.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class RestrictedModeFlagsProvider implements FlagSupplier {

  /**
   * Package-private so that RestrictedModeResetManager can check this flag and react when its
   * value changes.
   */
  static final String KILL_SWITCH_GK="appmanager_restricted_mode_reset";
  private static final String SOFT_RESTRICTED_MODE_KILL_SWITCH_GK =
      "appmanager_soft_restricted_mode_kill_switch";

  public static final String GATEKEEPER_GO_TO_FULL_RESTRICTED_MODE_MITIGATION =
      "appmanager_go_to_full_restricted_mode_gk";

  public static final RestrictedModeFlagsProvider getInstance(InjectionContext injector, Object unused) {
    return new RestrictedModeFlagsProvider();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public  ImmutableList<FlagConfig> getFlags(){
    return ImmutableList.of
            (
                    new FlagConfig(KILL_SWITCH_GK, false),
                    new FlagConfig(SOFT_RESTRICTED_MODE_KILL_SWITCH_GK, false),
                    new FlagConfig(GATEKEEPER_GO_TO_FULL_RESTRICTED_MODE_MITIGATION,
                        false)
            );
  }
}
