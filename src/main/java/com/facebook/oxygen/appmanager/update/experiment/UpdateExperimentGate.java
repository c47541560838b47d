/*
 * Reads one boolean experiment parameter through a lazily resolved QuickExperimentProvider. The
 * static factory enters the injector scope, builds the instance, then exits the scope.
 */
package com.facebook.oxygen.appmanager.update.experiment;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

/**
 * A convenience class to retrieve QE params.
 */
public class UpdateExperimentGate {
  /** Creates an instance within the scope of the given injector. */
  public static final UpdateExperimentGate create(InjectionContext injectionContext, Object unused) {
    try {
      // The exitScope call in the finally block runs even if construction throws, so every
      // enterScope is paired with an exit.
      InjectorRegistry.enterScope(injectionContext);
      return new UpdateExperimentGate(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * The provider is lazy, so the experiment provider is resolved only when
   * isUpdateExperimentEnabled first calls get().
   */
  private final Provider<QuickExperimentProvider> qeProvider;
  private InjectionContext injectionContext;

  public UpdateExperimentGate(InjectionContext injectionContext) {
    this.qeProvider = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.injectionContext);
    this.injectionContext = new InjectionContext(0, injectionContext);
  }

  /**
   * The provider is queried on every call rather than cached, with true passed as the last
   * argument.
   */
  public boolean isUpdateExperimentEnabled() {
    return qeProvider.get().getBoolean(
        0,
        ExperimentParams.UPDATE_EXPERIMENT_ENABLED,
        true);
  }
}
