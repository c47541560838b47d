package com.facebook.preloads.platform.common.bumps;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.counters.store.CountersStore;

/** Counts how often a named point of the app is reached ("bumps" it), in the counters store. */
public class BumpTracker {
  private final Provider<CountersStore> countersStore;

  public static final BumpTracker create(InjectionContext injector, Object unused) {
    return new BumpTracker(injector);
  }

  BumpTracker(InjectionContext injector) {
    countersStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.COUNTERS_STORE, injector);
  }

  public void bump(String name) {
    countersStore.get().incrementCounter(name);
  }
}
