/*
 * Exposes a single feature flag, appmanager_download_manager_auth_token, paired with the value
 * false, to the flag-supplier system. get and getFlags return equal one-element lists, and each
 * call builds a new one.
 */
package com.facebook.oxygen.appmanager.download;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * Supplies the flag that controls the download manager auth token.
 */
public class AuthTokenConfigProvider implements FlagSupplier {

  /**
   * Injector factory that ignores both arguments and returns a new instance on every call.
   */
  public static final AuthTokenConfigProvider create(InjectionContext injector,
      Object key) {
    return new AuthTokenConfigProvider();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(
        new FlagConfig("appmanager_download_manager_auth_token", false));
  }

}
