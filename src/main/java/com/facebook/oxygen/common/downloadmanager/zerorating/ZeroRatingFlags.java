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
    // same key in isFeatureEnabled and onConfigUpdated. The download manager's other gates
    // (ConnectivityChecker, DownloadPolicy) are off until the server turns them on.
    return ImmutableList.of(
        new FlagConfig("appmanager_enable_zerorating", false),
        new FlagConfig("appmanager_enable_catalyst", false),
        new FlagConfig("appmanager_enable_catalyst_fallback", false),
        new FlagConfig("appmanager_enable_catalyst_for_approvals", false),
        new FlagConfig("appmanager_enable_update_network_restrictions", false),
        new FlagConfig("appmanager_download_mobile_data_consent", false),
        new FlagConfig("appmanager_download_paused_action", false));
  }
}
