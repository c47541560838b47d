package com.facebook.oxygen.appmanager.connectivity;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkConnectivityTask;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

/**
 * Keeps the connectivity check job scheduled while {@link ConnectivityCheckGatekeeper} is on.
 * Without the GK, the job is cancelled and the stored state is cleared.
 */
public class ConnectivityCheckPeriodicWorker implements PeriodicWorkConnectivityTask {

  private final Provider<FeatureFlags> gatekeepers;
  private final Provider<ConnectivityCheckStore> store;
  private final Provider<ConnectivityCheckJobScheduler> jobScheduler;

  /**
   * Returns a new worker on each call, built inside the given injection scope. The scope is exited
   * even if construction fails.
   */
  public static final ConnectivityCheckPeriodicWorker create(
      InjectionContext injectionContext,
      Object obj) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new ConnectivityCheckPeriodicWorker(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ConnectivityCheckPeriodicWorker(InjectionContext injectionContext) {
      gatekeepers = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS_ID, scope);
      store = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONNECTIVITY_CHECK_STORE_ID, scope);
      // The job scheduler comes from the application injector, so this worker uses the same single
      // instance as the service.
      jobScheduler =
          InjectorRegistry.getProvider(BindingIds.BindingKeys.CONNECTIVITY_CHECK_JOB_SCHEDULER_ID);
      scope = new InjectionContext(0, injectionContext);
  }

  private InjectionContext scope;

  @Override
  public String getName() {
    return "ConnectivityCheckPeriodicWork";
  }

  @Override
  public void run() {
    // The flag name must match ConnectivityCheckGatekeeper. When the flag is off, the stored
    // timestamp is cleared and no job stays pending.
    if (!gatekeepers.get().isEnabled("appmanager_connectivity_check_gk")) {

      // With the GK turned off, clean the state
      store.get().clearUnmeteredLastSeen();

      // Cancel the scheduled job
      jobScheduler.get().cancelScheduled();
    } else {
      // Repeated runs do not push the job back, since an already pending job is left alone.
      DebugLogger.debug(
          "ConnectivityCheckPeriodicWork", "onPeriodicWork() checking job and maybe scheduling a new one");
      // We periodically create job if one was not created earlier.
      jobScheduler.get().scheduleIfNotScheduled();
    }
  }
}
