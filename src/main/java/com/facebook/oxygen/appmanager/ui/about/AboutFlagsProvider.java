/*
 * Declares the two feature flags the about screen reads, both defaulting to false, so the about
 * activity and its disable-apps action stay off until the flags turn them on.
 */
package com.facebook.oxygen.appmanager.ui.about;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class AboutFlagsProvider implements FlagSupplier  {
  public static final AboutFlagsProvider create(InjectionContext context, Object ignored) {
    return new AboutFlagsProvider();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(
            new FlagConfig("appmanager_about_activity", false),
            new FlagConfig("appmanager_about_activity_disable_apps", false));
  }
}
