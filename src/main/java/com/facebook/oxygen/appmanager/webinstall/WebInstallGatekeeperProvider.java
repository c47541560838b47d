/*
 * Supplies a fixed list of six flag configs for the web install feature, each built with a name
 * and false. get returns the result of getFlags, so callers of either method receive the same
 * configs.
 */
package com.facebook.oxygen.appmanager.webinstall;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class WebInstallGatekeeperProvider implements FlagSupplier {

  public static final WebInstallGatekeeperProvider create(InjectionContext injector,
      Object unused) {
    return new WebInstallGatekeeperProvider();
  }

  @Override
  public Object get() {
    return this.getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // ImmutableList.of builds a new unmodifiable list on each call, so a caller cannot change the
    // flags that another caller receives.
    return ImmutableList.of(new FlagConfig("appmanager_aloha_webinstall_killswitch", false),
                      new FlagConfig("appmanager_fb4a_web_install_gk", false),
                      new FlagConfig("appmanager_ig_web_install_gk", false),
                      new FlagConfig("appmanager_iglite_web_install_gk", false),
                      new FlagConfig("appmanager_messenger_web_install_gk", false),
                      new FlagConfig("appmanager_fblite_web_install_gk", false)
    );
  }
}
