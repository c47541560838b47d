package com.facebook.oxygen.common.sync;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.api.manager.Authority;

import java.util.Map;
import java.util.Set;

/**
 * Takes experiment values fetched from the server into the experiment store. Each named key gets
 * the value the answer holds for it, and a key the answer lacks is cleared.
 */
public class NetworkChecker {
  private final Provider<QuickExperimentProvider> qeStore;

  public static final NetworkChecker create(InjectionContext injector, Object unused) {
    return new NetworkChecker(injector);
  }

  public NetworkChecker(InjectionContext injector) {
    qeStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, injector);
  }

  /** Stores the values as assigned by the server, or with override as local overrides. */
  public void syncFlags(Map<String, ?> values, boolean override, Set<String> keys) {
    for (String key : keys) {
      qeStore.get().put(
          override ? Authority.OVERRIDE : Authority.ASSIGNED,
          key,
          values == null ? null : values.get(key));
    }
  }
}
