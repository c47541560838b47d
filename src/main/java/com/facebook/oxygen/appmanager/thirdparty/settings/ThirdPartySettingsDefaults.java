/*
 * Supplies the default values for the app manager's third-party gatekeeper flags: get() and
 * getFlags() return the same one-element list built on each call.
 */
package com.facebook.oxygen.appmanager.thirdparty.settings;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * {@link FlagSupplier} for app manager settings
 */
public class ThirdPartySettingsDefaults implements FlagSupplier {

  public static final ThirdPartySettingsDefaults create(
      InjectionContext injectionContext2, Object requestingClass) {
    return new ThirdPartySettingsDefaults();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  /** Returns defaults for boolean type configs */
  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // The only flag is the switch that ThirdPartySettingsStore.isAvailable checks, and its default
    // here is false.
    return ImmutableList.of(
        new FlagConfig("appmanager_third_party_updates_switch", false));
  }
}
