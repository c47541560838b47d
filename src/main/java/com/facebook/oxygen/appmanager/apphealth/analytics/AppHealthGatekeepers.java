/*
 * Declares the gatekeeper flag for app health analytics, defaulting to off, so reporting stays
 * disabled unless the flag is switched on. Both get and getFlags return the same one-element list.
 */
package com.facebook.oxygen.appmanager.apphealth.analytics;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class AppHealthGatekeepers implements FlagSupplier {

  public static final AppHealthGatekeepers createInstance(
      InjectionContext injectionContext, Object key_do_not_use) {
    return new AppHealthGatekeepers();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(
        new FlagConfig(
            "appmanager_apphealth_analytics_switch",
            false));
  }
}
