/*
 * Declares the single gatekeeper flag, appmanager_counter_reporting paired with false, that
 * CountersReportingTask checks before each report; get returns the same list as getFlags.
 */
package com.facebook.oxygen.appmanager.counters;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class CounterFlags implements FlagSupplier {
  public static final CounterFlags create(final InjectionContext injector, final Object ignored) {
    return new CounterFlags();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(new FlagConfig("appmanager_counter_reporting", false));
  }
}
