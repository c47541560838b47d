/*
 * Supplies the gatekeeper flag configuration for the Neko Direct API, which is a single flag,
 * "appmanager_neko_direct_v2", registered with false. get returns the same list as getFlags.
 */
package com.facebook.oxygen.appmanager.nekodirect;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * Experiments gate for the Neko Direct API.
 */
public class NekoDirectExperiments implements FlagSupplier {
  public static final NekoDirectExperiments create(
      InjectionContext injector, Object value) {
    return new NekoDirectExperiments();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // A new immutable one-element list is built on every call.
    return ImmutableList.of(
        new FlagConfig("appmanager_neko_direct_v2", false));
  }

}
