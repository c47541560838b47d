package com.facebook.oxygen.appmanager.installer;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * Feature flags for the installer feature configuration
 */
public class InstallerFeatureFlags implements FlagSupplier {

  /**
   * Initial distribution install flag key
   */
  public static final String APPMANAGER_OUO_INITIAL_DISTRIBUTION_INSTALL =
      "appmanager_initial_distribution_install";

  /**
   * Installer v. 2 API key
   */
  public static final String INSTALLER_V2_API_OUO = "appmanager_installer_v2_api";

  public InstallerFeatureFlags() {}

  public static final InstallerFeatureFlags create(InjectionContext injector, Object ignored) {
    return new InstallerFeatureFlags();
  }

  @Override
  public Object get() {
    // Same content as getFlags, built anew on each call.
    return this.getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // Initial distribution install defaults to off; the v2 installer API defaults to on; the
    // install API (QeConfigLoader) is off.
    return ImmutableList.of(
        new FlagConfig(APPMANAGER_OUO_INITIAL_DISTRIBUTION_INSTALL, false),
        new FlagConfig(INSTALLER_V2_API_OUO, true),
        new FlagConfig("oxinstallapi_enabled", false));
  }
}
