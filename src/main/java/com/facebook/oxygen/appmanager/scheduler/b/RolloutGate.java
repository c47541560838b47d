/*
 * Answers which scheduler features are on by querying feature flags and a separate WorkManager
 * experiment. The flags form a chain: intelligent updates require the job scheduler rollout, and
 * charging and idle updates both require intelligent updates, so each reports false when a flag
 * above it is off. The WorkManager and low-battery-protector checks stand alone.
 */
package com.facebook.oxygen.appmanager.scheduler.b;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.androidx.workmanager.config.WorkManagerExperiment;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

public class RolloutGate {
  private final Provider<FeatureFlags> experimentConfig;
  private final Provider<WorkManagerExperiment> workManagerGate;
  private InjectionContext injectionContext;

  public RolloutGate(InjectionContext injectionContext2) {
    experimentConfig = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
    workManagerGate =  InjectorRegistry.getProvider(BindingIds.BindingKeys.WORK_MANAGER_EXPERIMENT, injectionContext);
    injectionContext = new InjectionContext(0, injectionContext2);
  }

  public static final RolloutGate createInstance(InjectionContext injectionContext, Object extra) {
    try {
      // The scope must be active while the constructor looks up its providers; finally exits it
      // even on failure.
      InjectorRegistry.enterScope(injectionContext);
      return new RolloutGate(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public boolean isJobSchedulerRolloutEnabled() {
    return experimentConfig.get().isEnabled("appmanager_jobscheduler_rollout");
  }
  public boolean isWorkManagerEnabled() { return workManagerGate.get().isEnabled(); }
  public boolean isIntelligentUpdatesEnabled() {
    if (!isJobSchedulerRolloutEnabled()) {
      return false;
    }
    return experimentConfig.get().isEnabled("appmanager_scheduler_intelligent");
  }
  /**
   * Each call re-queries the flags up the chain; e.g. with the rollout flag off this returns false
   * without reading the charging flag.
   */
  public boolean isChargingUpdatesEnabled() {
    if (!isIntelligentUpdatesEnabled()) {
      return false;
    }
    return experimentConfig.get().isEnabled("appmanager_scheduler_battery");
  }
  public boolean isIdleUpdatesEnabled() {
    if (!isIntelligentUpdatesEnabled()) {
      return false;
    }
    return experimentConfig.get().isEnabled("appmanager_scheduler_idle");
  }
  public boolean isLowBatteryProtectorEnabled() {
    return experimentConfig.get().isEnabled("appmanager_scheduler_lowbat_protector");
  }
}
