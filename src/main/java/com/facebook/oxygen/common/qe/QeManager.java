package com.facebook.oxygen.common.qe;

import com.facebook.bindings.BindingIds;
import com.facebook.crudolib.qe.network.QeOverrideRequest;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.api.manager.Authority;

import javax.annotation.Nullable;

/**
 * Reads which group of an experiment the device is in (as assigned, as overridden, or in effect)
 * and applies or resets local overrides.
 */
public class QeManager {
  private final Provider<QuickExperimentProvider> qeStore;

  public QeManager(InjectionContext injector) {
    qeStore = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, injector);
  }

  public static final QeManager create(InjectionContext injector, Object unused) {
    return new QeManager(injector);
  }

  @Nullable
  public String getGroup(Authority authority, String experimentName) {
    Object group = qeStore.get().getValue(authority, experimentName);
    return group == null ? null : group.toString();
  }

  /** The experiment as the server assigned it; null when it assigned none. */
  @Nullable
  public Object getExperimentInfo(String experimentName) {
    return qeStore.get().getValue(Authority.ASSIGNED, experimentName);
  }

  /** Overrides the experiment to the request's group, or drops the override on a reset. */
  public void applyOverride(QeOverrideRequest request) {
    qeStore.get().put(
        Authority.OVERRIDE, request.experimentName, request.isReset ? null : request.groupName);
  }
}
