package com.facebook.oxygen.appmanager.connectivity;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * Gatekeeper that decides whether the connectivity check job is scheduled at all. It is off by
 * default.
 */
public class ConnectivityCheckGatekeeper implements FlagSupplier {

  public static final ConnectivityCheckGatekeeper create(
      InjectionContext injectionContext,
      Object obj) {
    return new ConnectivityCheckGatekeeper();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  ConnectivityCheckGatekeeper() {}

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // The flag name must match the string the periodic worker checks. Its default of false means
    // the worker cancels the job.
    return ImmutableList.of(
        new FlagConfig("appmanager_connectivity_check_gk", false));
  }
}
