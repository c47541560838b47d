/*
 * Provides the process-wide LoggerSupplier by looking up CountersLogger in the application
 * injector and caching it in a static field under a private lock; Keys aliases the binding ids
 * used for counters logging, flags and reporting.
 */
package com.facebook.oxygen.appmanager.counters;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.preloads.platform.common.counters.reporting.LoggerSupplier;

public abstract class CountersModule extends InjectionModule {

  private static volatile LoggerSupplier instance;
  private static final Object lock = new Object();

  public static final class Keys {
    public static final int logKey = BindingIds.BindingKeys.LOGGER_SUPPLIER_ID;
    public static final int flagsKey = BindingIds.BindingKeys.COUNTER_FLAGS_ID;
    public static final int reporterKey = BindingIds.BindingKeys.COUNTERS_REPORTING_ID;
    public static final int contextKey = BindingIds.BindingKeys.COUNTERS_LOGGER_ID;
  }

  public static final LoggerSupplier provideCountersLogger(final InjectionContext injector, final Object ignored) {
    if (instance == null) {
      synchronized (lock) {
        // A value is fetched only when obtain returns a guard; otherwise the cached value,
        // possibly still null, is returned, and the guard is always released in finally.
        PooledInjectionContext guard = PooledInjectionContext.obtain(instance, injector);
        if (guard != null) {
          try {
            instance = asCountersLogger(CountersLogger.get(injector.getApplicationInjector()));
          } finally {
            guard.release();
          }
        }
      }
    }

    return instance;
  }

  /**
   * A plain upcast; the same CountersLogger object is returned.
   */
  static LoggerSupplier asCountersLogger(final CountersLogger countersLogger){
    // Exposes the counters logger as a LoggerSupplier
    return countersLogger;
  };
}
