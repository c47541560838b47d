/*
 * Supplies one feature flag, appmanager_universal_stub_redirection, defaulting to false, which
 * StubAppsPackageListener reads to choose between redirecting and disabling a stub; get() returns
 * the same list as getFlags(), and getInstance builds a new provider on every call.
 */
package com.facebook.oxygen.appmanager.universalstub;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class RedirectionFlagProvider implements FlagSupplier {
  public static final RedirectionFlagProvider getInstance(
      final InjectionContext eulog, final Object _params) {
    return new RedirectionFlagProvider();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(
        new FlagConfig(
            "appmanager_universal_stub_redirection",
            /* defaultValue= */ false
        )
    );
  }
}
