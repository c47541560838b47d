/*
 * Counts connectivity-check job events by incrementing named counters in a CountersStore: one
 * counter each time the job is scheduled and one each time it starts. create keeps a single shared
 * instance in a volatile static field, built under the class lock only when the field is empty.
 * The CountersStore is fetched from its provider on every call.
 */
package com.facebook.oxygen.appmanager.connectivity;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.counters.CountersStore;

public class ConnectivityCheckLogger {

  private final Provider<CountersStore> logger;

  public static final ConnectivityCheckLogger create(
      InjectionContext injectionContext,
      Object obj) {
    // When the field is already set, the lock is skipped and the existing instance is returned;
    // scope entry and context release are in finally blocks so they run if construction throws.
    if (instance == null) {
      synchronized (ConnectivityCheckLogger.class) {
        PooledInjectionContext pooledContext =
            PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledContext != null) {
          try {
            InjectionContext scopedContext = injectionContext.getScopedInjector();
            InjectorRegistry.enterScope(scopedContext);
            try {
              instance = new ConnectivityCheckLogger(scopedContext);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  public ConnectivityCheckLogger(InjectionContext injectionContext) {
      logger = InjectorRegistry.getProvider(BindingIds.BindingKeys.COUNTERS_STORE_ID, scope);
      scope = new InjectionContext(0, injectionContext);
  }

  private static volatile ConnectivityCheckLogger instance;
  private InjectionContext scope;

  /**
   * Called from every scheduleWithDelay in ConnectivityCheckJobScheduler, so both immediate and
   * daily scheduling raise this count.
   */
  public void logJobScheduled() {
    logger.get().incrementCounter("/connectivitycheck/job_scheduled");
  }

  /**
   * Called at the top of the job service's startWork, before any network check, so it counts runs
   * whether or not an unmetered network is seen.
   */
  public void logJobStarted() {
    logger.get().incrementCounter("/connectivitycheck/job_started");
  }
}
