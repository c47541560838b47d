/*
 * Supplies the gatekeeper flag list as a single entry, named for enabling periodic work, whose
 * value is read from the injected Boolean each time flags are requested; get() simply returns
 * getFlags().
 */
package com.facebook.preloads.platform.common.periodicwork;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class PeriodicWorkConfigProvider implements FlagSupplier {
  private final Provider<Boolean> enabledFlag;
  private InjectionContext scope;

  public static final PeriodicWorkConfigProvider createInstance(InjectionContext injectionContext2, final Object obj) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new PeriodicWorkConfigProvider(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  @Override
  public Object get() {
    return getFlags();
  }

  /**
   * The enabled flag is a lazy provider, so its value is read on each getFlags call rather than
   * fixed at construction.
   */
  public PeriodicWorkConfigProvider(final InjectionContext injectionContext2) {
    this.enabledFlag = InjectorRegistry.getLazy(BindingKeys.PERIODIC_WORK_ENABLED_ID, this.scope);
    this.scope = new InjectionContext(0, injectionContext2);
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // booleanValue throws if the bound Boolean is null. The flag name is the one PeriodicWorkGuard
    // watches in onGatekeepersChanged to reschedule its guard alarms.
    return ImmutableList.of(new FlagConfig("oxygen_preloads_enable_periodicwork", this.enabledFlag.get().booleanValue()));
  }
}
