/*
 * Declares the two redirect flag names that StubRedirectManager.redirect checks, both defaulting
 * to off. getInstance builds a new provider on every call, and get() returns the same list as
 * getFlags.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class RedirectFlagsProvider implements FlagSupplier {
  public static final RedirectFlagsProvider getInstance(InjectionContext injectionContext, Object outerContext) {
    return new RedirectFlagsProvider();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(new FlagConfig(
                "appmanager_stub_redirect_googleplay",
                false),
                new FlagConfig("appmanager_stub_redirect_sideload_page", false));
  }
}
