/*
 * Supplies the scheduler's rollout flag definitions, each declared with a default value of false;
 * RolloutGate queries these same flag names through FeatureFlags.
 */
package com.facebook.oxygen.appmanager.scheduler.b;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class RolloutFlagsProvider implements FlagSupplier {

  public static final RolloutFlagsProvider createInstance(
      InjectionContext injectionContext2, Object extra) {
    return new RolloutFlagsProvider();
  }

  @Override
  public Object get() {
    // Returns the same contents as getFlags(), and a new immutable list is built on each call.
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(
        new FlagConfig("appmanager_jobscheduler_rollout", false),
        new FlagConfig("appmanager_scheduler_intelligent", false),
        new FlagConfig("appmanager_scheduler_battery", false),
        new FlagConfig("appmanager_scheduler_idle", false),
        new FlagConfig("appmanager_scheduler_lowbat_protector", false)
    );
  }
}
