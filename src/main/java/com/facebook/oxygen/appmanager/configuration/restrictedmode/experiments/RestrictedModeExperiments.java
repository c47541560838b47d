/*
 * Reads restricted mode tuning values from the quick-experiment provider. Each getter is a single
 * read of one ExperimentParams entry, and where the caller supplies a default it is passed
 * straight through to the provider. SoftRestrictedModePeriodicChecks calls getRevertDays with a
 * default of 14.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class RestrictedModeExperiments {

  private final Provider<QuickExperimentProvider> qeStore;
  private InjectionContext injectionContext;

  /**
   * Builds the instance inside the injector scope and exits the scope in finally; the second
   * argument is ignored.
   */
  public static final RestrictedModeExperiments create(
      InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new RestrictedModeExperiments(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  RestrictedModeExperiments(InjectionContext injector) {
    qeStore = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Reports the restricted mode experiment flag, with false as the fallback.
   */
  public boolean isEnabled() {
    return qeStore.get().getBoolean(
      0,
      ExperimentParams.RESTRICTED_MODE_ENABLED,
      /* defaultValue */ false);
  }

  public int getMaxCount(int defaultValue) {
    return qeStore.get().getInt(
      0,
      ExperimentParams.RESTRICTED_MODE_MAX_COUNT,
      defaultValue);
  }

  public int getRetryLimit(int defaultValue) {
    return qeStore.get().getInt(
      0,
      ExperimentParams.RESTRICTED_MODE_RETRY_LIMIT,
      defaultValue);
  }

  /**
   * The result is a day count; SoftRestrictedModePeriodicChecks converts it to milliseconds to set
   * the full restricted mode deadline.
   */
  public int getRevertDays(int defaultValue) {
    return qeStore.get().getInt(
      0,
      ExperimentParams.RESTRICTED_MODE_REVERT_DAYS,
      defaultValue);
  }
}
