/*
 * Gives the gatekeeper framework one flag configuration, "appmanager_use_multifile_downloader"
 * built with the value true. The factory method takes an injection context and a second argument,
 * and ignores both.
 */
package com.facebook.oxygen.appmanager.download.flags;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * Supplies the flag that controls the multifile downloader.
 */
public class MultifileDownloadFlag implements FlagSupplier {
  public static final MultifileDownloadFlag create(
      InjectionContext injectionContext, Object unused) {
    return new MultifileDownloadFlag();
  }

  @Override
  public Object get() {
    // Returns the same list that getFlags builds, so both entry points hand out identical
    // configuration.
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(
        new FlagConfig("appmanager_use_multifile_downloader", true));
  }
}
