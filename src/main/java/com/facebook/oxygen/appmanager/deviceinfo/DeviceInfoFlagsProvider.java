/*
 * Flag supplier that declares the two gatekeeper flag names this feature uses, each paired with a
 * boolean; get() and getFlags() return the same list.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class DeviceInfoFlagsProvider implements FlagSupplier {
  public static final DeviceInfoFlagsProvider create(
      InjectionContext injector, Object ignore) {
    return new DeviceInfoFlagsProvider();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // appmanager_deviceinfo_enabled is the name that DeviceInfoVisibilityGate.getFlagName and
    // DeviceInfoRedirectingProvider query, so renaming it here must be matched there.
    return ImmutableList.of(
        new FlagConfig("appmanager_deviceinfo_enabled", true),
        new FlagConfig(
            "appmanager_device_info_fbns_kill_switch", false));
  }
}
