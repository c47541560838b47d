/*
 * Supplies the default for the compression support flag, and create ignores the injector. get()
 * returns the same list as getFlags().
 */
package com.facebook.oxygen.appmanager.compression;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class CompressionKillSwitchProvider implements FlagSupplier {
  public static final CompressionKillSwitchProvider create(
      InjectionContext injector, Object unused) {
    return new CompressionKillSwitchProvider();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // CompressionRegistry checks this exact flag name before reporting any algorithm.
    return ImmutableList.of(
        // Compression will be disabled by default.
        new FlagConfig("appmanager_compression_support_switch_v3", false));
  }
}
