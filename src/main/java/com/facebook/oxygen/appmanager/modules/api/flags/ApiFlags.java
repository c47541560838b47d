package com.facebook.oxygen.appmanager.modules.api.flags;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * Set of gatekeepers that configure the modules API behavior.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ApiFlags implements FlagSupplier {

  /**
   * Returns the same list as getFlags, so both entry points expose the same two flag configs.
   */
  @Override
  public Object get() {
    return getFlags();
  }

  public static final ApiFlags create(InjectionContext unused, Object unused1) {
    return new ApiFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // CancelHandler reads the cancel gatekeeper by this exact name, so renaming it here means
    // renaming it there too.
    return ImmutableList.of(
        // Kill switch for the modules API.
        new FlagConfig("appmanager_modules_api_killswitch", true),
        // Gatekeeper enabling the cancel method.
        new FlagConfig("appmanager_modules_api_cancel_method_gk", false));
  }
}
