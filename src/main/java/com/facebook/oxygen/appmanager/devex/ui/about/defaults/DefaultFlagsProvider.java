/*
 * Supplies the default flag set to whatever reads a FlagSupplier: a single flag,
 * appmanager_internal_prefs_enabled, set to true. The create factory ignores its arguments and
 * builds a fresh instance on each call.
 */
package com.facebook.oxygen.appmanager.devex.ui.about.defaults;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class DefaultFlagsProvider implements FlagSupplier {

  @Override
  public Object get() {
    // The untyped supplier entry point returns the same list as getFlags.
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(
        new FlagConfig("appmanager_internal_prefs_enabled", true));
  }

  public static final DefaultFlagsProvider create(
      final InjectionContext injectionContext2, Object obj) {
    return new DefaultFlagsProvider();
  }
}
