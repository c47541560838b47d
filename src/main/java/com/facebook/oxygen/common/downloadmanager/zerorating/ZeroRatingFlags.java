package com.facebook.oxygen.common.downloadmanager.zerorating;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class ZeroRatingFlags implements FlagSupplier {

  @SuppressWarnings("unused")
  public static final ZeroRatingFlags create(
      InjectionContext context, Object unused) {
    return new ZeroRatingFlags();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // Registers appmanager_enable_zerorating with a default of false. The controller reads this
    // same key in isFeatureEnabled and onConfigUpdated.
    return ImmutableList.of(new FlagConfig("appmanager_enable_zerorating", false));
  }
}
