/*
 * Supplies the gatekeeper flags for the installer feature: a single flag that enables setting the
 * preloads installer package, defaulting to on. get returns the same list as getFlags.
 */
package com.facebook.oxygen.appmanager.app.installer;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class InstallerPackageGatekeepers implements FlagSupplier {
  @Override
  public Object get() {
    return getFlags();
  }

  public static final InstallerPackageGatekeepers createInstance(
      InjectionContext injectionContext, Object key_do_not_use) {
    return new InstallerPackageGatekeepers();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(
        new FlagConfig(
            "appmanager_set_preloads_installer_package_gk",
            true));
  }
}
